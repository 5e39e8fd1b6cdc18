/*
 * Chooses and maintains the media links for a session. It probes every UDP address and port in
 * mMSAddrs in parallel, takes the first probe to answer as the prime link, and takes a later
 * answer from a different group code as the slave. If no prime is found before the check timeout,
 * it falls back to TCP addresses one at a time. Link callbacks drive the state changes, and each
 * change of mMediaState is reported to the listener. Public entry points are synchronized and
 * queue their work as zero-delay TimerTasks on the NetworkLooper. mMSAddrs has its own lock
 * because the address list is replaced from outside while the looper reads it.
 */
package com.yy.mobile.conn;

import android.os.SystemClock;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.IPInfo;
import com.yy.mobile.audio.net.IRequestMSListener;
import com.yy.mobile.network.NetworkLooper;
import com.yy.mobile.network.TimerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * this class is responsible for selecting which address is OK for network
 * transfer. it will absolutely choose UDP address before TCP.
 *
 */
public class ConnBizUnit implements IConnectListener {
	private static final String TAG = "yy-audio";

	/**
	 * Lock for mMSAddrs. It is held for every read and write of the address list, and also while
	 * tryReGetMSAddr calls the listener.
	 */
	private Object mMSAddrGuard;
	private ArrayList<IPInfo> mMSAddrs;
	private MediaLink mPrimeLink; // prime choice of UDPMediaLink
	private MediaLink mSlaveLink; // slave choice of UDPMediaLink
	/**
	 * Holds the old prime after an address update drops it. It stays open until a new prime logs
	 * in, and onLoginSuccess closes it then.
	 */
	private MediaLink mSwitchingLink; // last prim link during switch
	private TCPMediaLink mTcpLink; // fallback choice
	/**
	 * Timeout task for the current probe round. It is removed before a new round starts and once a
	 * slave is chosen, so a stale timeout cannot close the new round's probes.
	 */
	private TimerTask mCheckingTimeoutTask;

	/**
	 * Probe links of the current round, keyed by addrKey(). An entry leaves the map when it
	 * answers; the rest are closed on timeout or when a slave is picked.
	 */
	private HashMap<Long, UDPMediaLink> mCheckingLinks;
	private IMediaNetworkListener mStateListener;

	private IRequestMSListener mRequestMSListener;

	private LoginInfo mLoginInfo;
	private NetworkLooper mLooper;
	/**
	 * Wanted number of logged-in UDP links, 1 or 2. With 1, a found slave is only started as a
	 * standby through startSlave instead of logging in.
	 */
	private int mConnNumber;
	/**
	 * Once connecting has lasted this long since mLastBrokenTime, the delayed TCP retry in
	 * handleLinkError reports DISCONNECTED instead of retrying.
	 */
	private final static int MAX_CONNECTING_TIME = 60 * 1000;
	/**
	 * Uptime of the last startTryTCP call. handleLinkError uses it to space TCP retries at least
	 * 5000 ms apart.
	 */
	private long mLastTryTcpTime = 0;
	/**
	 * Uptime when the connection last entered the connecting state; the 60 s limit counts from
	 * here.
	 */
	private long mLastBrokenTime = 0;
	// media states: 0 = DISCONNECTED, 1 = CONNECTING, 2 = CONNECTED, 3 = CONNECTED_TCP
	private int mMediaState = 0;
	
	/**
	 * Set by markClosing and close. Once set, onCheckTimeout, handleLinkError and the delayed TCP
	 * retry stop before starting any reconnect.
	 */
	private boolean mClosing = false;

	/**
	 * The addresses are copied into a private list because startTryTCP and onLoginFailed remove
	 * entries from it. The connection count starts at 1.
	 */
	public ConnBizUnit(NetworkLooper engine, LoginInfo info,
					   List<IPInfo> addrs) {
		mLoginInfo = info;
		mLooper = engine;
		mConnNumber = 1;

		mMSAddrs = new ArrayList<IPInfo>();
		mMSAddrGuard = new Object();
		mMSAddrs.addAll(addrs);
	}

	public void setMediaNetworkListener(IMediaNetworkListener listener) {
		mStateListener = listener;
	}

	public synchronized MediaLink primeLink() {
		return mPrimeLink;
	}

	public synchronized MediaLink slaveLink() {
		return mSlaveLink;
	}

	public synchronized MediaLink tcpLink() {
		return mTcpLink;
	}

	/**
	 * Schedules the first full UDP probe on the looper and starts the connecting period for the 60
	 * s limit.
	 */
	public synchronized void start() {
		mClosing = false;
		mLooper.addTask(new TimerTask(0) {
			@Override
			public void onTimeout() {
				mLastBrokenTime = SystemClock.uptimeMillis();
				startCheckAllUDP();
			};
		});
	}

	/**
	 * Logs out every logged-in link on the looper thread, while the caller blocks for up to 1000
	 * ms waiting on that task. On timeout or interrupt it only logs the result, so the logouts may
	 * still be running when this returns.
	 */
	public synchronized void markClosing(){
		mClosing = true;
		Log.i(TAG,"[conn-biz]start logout media links...");
		final Semaphore logoutCond = new Semaphore(0);
		mLooper.addTask(new TimerTask(0){

			@Override
			public void onTimeout() {
				
				if(mPrimeLink != null && mPrimeLink.isLogined()){
					mPrimeLink.logout(false);
				}
				if(mSlaveLink != null && mSlaveLink.isLogined()){
					mSlaveLink.logout(false);
				}
				if(mSwitchingLink != null && mSwitchingLink.isLogined()){
					mSwitchingLink.logout(false);
				}
				if(mTcpLink != null && mTcpLink.isLogined()){
					mTcpLink.logout(false);
				}
				Log.i(TAG,"[conn-biz]logout all logined links done.");
				logoutCond.release();
			}
			
		});
		boolean logoutDone = false;
		try {
			logoutDone = logoutCond.tryAcquire(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i(TAG,"[conn-biz]logout wait done:"+logoutDone);
	}
	
	
	/**
	 * Closes every link and pending probe on the caller's thread and clears the references; it
	 * does not queue anything on the looper.
	 */
	public synchronized void close() {
		
		mClosing = true;
		
		if (mPrimeLink != null) {
			mPrimeLink.close();
			mPrimeLink = null;
		}
		if (mSlaveLink != null) {
			mSlaveLink.close();
			mSlaveLink = null;
		}
		if (mSwitchingLink != null) {
			mSwitchingLink.close();
			mSwitchingLink = null;
		}

		if (mTcpLink != null) {
			mTcpLink.close();
			mTcpLink = null;
		}
		if (mCheckingLinks != null) {
			for (UDPMediaLink link : mCheckingLinks.values()) {
				link.close();
			}
			mCheckingLinks.clear();
		}
	}

	/**
	 * Only 1 or 2 is accepted, and an unchanged value is ignored. Going to 2 logs in a standby
	 * slave, or requests new addresses if there is no slave. Going to 1 logs out and drops a
	 * logged-in slave, reports the current state again and requests new addresses.
	 */
	public synchronized void setConnectionNumber(int number) {
		if (number == 1 || number == 2) {
			if(mConnNumber != number) {
				mConnNumber = number;
				Log.e(TAG, "[conn-biz]setConnectionNumber(" + mConnNumber);
				
				mLooper.addTask(new TimerTask(0) {

					@Override
					public void onTimeout() {
						if (mConnNumber == 2) {
							if (mSlaveLink != null && !mSlaveLink.isLogined()) {
								Log.e(TAG, "[conn-biz]login slave link for 2 conns.");
								mSlaveLink.login();
							} else if (mSlaveLink == null) {
								Log.d(TAG, "[conn-biz]switching to 2 conns, but no slave yet.");
								tryReGetMSAddr();
							}
						} else if (mConnNumber == 1) {
							if (mSlaveLink != null && mSlaveLink.isLogined()) {
								// drop
								mSlaveLink.logout(false);
								mSlaveLink.close();
								mSlaveLink = null;

								Log.e(TAG, "[conn-biz]logout slave for 1 cons, notify CONNECTED again.");
								if (mStateListener != null) {
									mStateListener.onStateChange(mMediaState);
								}
								tryReGetMSAddr();
							}
						}

					}
				});
			}
		}
	}

	public void setMediaAddrsRegetListener(IRequestMSListener listener) {
		mRequestMSListener = listener;
	}

	/**
	 * An empty result is ignored, so the current list is kept. Otherwise the list is replaced and
	 * the links are checked against it on the looper.
	 */
	public synchronized void onReGetAddress(List<IPInfo> newIPs) {
		Log.e(TAG, "[conn-biz]### onReGetAddress:" + newIPs);

		if (newIPs.isEmpty()) {
			Log.e(TAG, "[conn-biz]onReGetAddress result is empty!!");
			return;
		}

		synchronized (mMSAddrGuard) {
			mMSAddrs.clear();
			mMSAddrs.addAll(newIPs);
		}

		mLooper.addTask(new TimerTask(0) {
			@Override
			public void onTimeout() {
				Log.d(TAG, "[conn-biz]dealing with ReGet MS addrs:"
						+ mMSAddrs);
				// check link's addresses
				updateLinkAddrs();
			}
		});
	}

	/**
	 * Works like onReGetAddress, except an empty list is accepted and clears all addresses.
	 */
	public synchronized void onReSetAddress(List<IPInfo> newIPs) {
		Log.i(TAG, "[conn-biz]onReSetAddress:" + newIPs);
		synchronized (mMSAddrGuard) {
			mMSAddrs.clear();
			mMSAddrs.addAll(newIPs);
		}

		mLooper.addTask(new TimerTask(0) {
			@Override
			public void onTimeout() {
				Log.d(TAG, "[conn-biz]dealing with ReSet MS addrs:"
						+ mMSAddrs);
				// check link's addresses
				updateLinkAddrs();
			}
		});
	}

	// called when updating addresses
	private void updateLinkAddrs() {
		// A logged-in prime is kept only if its IP still appears with its UDP port in the new
		// list. In that case only a vanished slave is probed again; otherwise everything is
		// probed. Example: the prime is on port 8000, and its IP's new entry lists only 8001, so
		// the prime is switched.
		synchronized (mMSAddrGuard) {
			Log.i(TAG, "[conn-biz]dealing with new MS addrs:"
					+ mMSAddrs);
			if (mPrimeLink != null && mPrimeLink.isLogined()) {
				boolean primeStillValid = false;
				for (IPInfo ip : mMSAddrs) {
					if (ip.getIP() == mPrimeLink.kIP
							&& ip.getUdpPorts().contains(mPrimeLink.kPort)) {
						primeStillValid = true;
						break;
					}
				}
				if (primeStillValid) {
					boolean slaveStillValid = false;
					if (mSlaveLink != null) {
						for (IPInfo ip : mMSAddrs) {
							if (ip.getIP() == mSlaveLink.kIP
									&& ip.getUdpPorts().contains(mSlaveLink.kPort)) {
								slaveStillValid = true;
								break;
							}
						}
					}
					if (slaveStillValid) {
						Log.i(TAG, "[conn-biz]prime & slave link addr still works, do nothing.");
					} else {
						Log.i(TAG,
								"[conn-biz]prime link addr still works, only re-select slave.");
						startCheckSlaveUDP();
					}
				} else {
					Log.w(TAG,
							"[conn-biz]prime link addr not avail, switching prime&slave.");
					// mPrimeLink is cleared before startCheckAllUDP runs, so that call does not
					// close the old prime; it lives on in mSwitchingLink until a new prime logs
					// in.
					mSwitchingLink = mPrimeLink;
					mPrimeLink = null;
					startCheckAllUDP();
				}
			} else {
				Log.w(TAG, "[conn-biz]no prime link now, checking all.");
				startCheckAllUDP();
			}
		}
	}

	/**
	 * Requests a fresh address list; does nothing when no listener is set.
	 */
	private void tryReGetMSAddr() {
		Log.e(TAG, "[conn-biz]### tryReGetMSAddr()...");
		synchronized (mMSAddrGuard) {
			if (mRequestMSListener != null) {
				mRequestMSListener.requestNewMS();
			}
		}
	}

	/**
	 * Runs when a probe round times out. Unanswered probes are closed first. With no prime, TCP is
	 * tried unless a TCP link is already logged in. With a prime but no slave, new addresses are
	 * requested.
	 */
	private void onCheckTimeout() {
		for (UDPMediaLink link : mCheckingLinks.values()) {
			link.close();
		}
		mCheckingLinks.clear();

		if (mClosing) {
			return;
		}

		if (mPrimeLink == null) {
			// no link was chosen, all fails
			Log.e(TAG, "[conn-biz]checking timeout, no link chosen, close all.");
			if (mTcpLink != null && mTcpLink.isLogined()) {
				Log.w(TAG,
						"[conn-biz]onCheckTimeout for all UDP ports, though TCP is connected.");
			} else {
				startTryTCP();
			}
		} else {
			if(mSlaveLink == null) {
				// only prime was chosen, check slave again
				Log.e(TAG, "[conn-biz]checking timeout, only prime chosen, request new addr for slave.");
				tryReGetMSAddr();
			}
		}
	}

	/**
	 * Starts a fresh round. It cancels the old timeout, closes the old probes and the current
	 * prime and slave, arms a new timeout, and then opens one probe per UDP port of every address.
	 * Example: addresses with ports {8000, 8001} and {8000} give three probes.
	 */
	private void startCheckAllUDP() {
		Log.i(TAG, "[conn-biz]startCheckAllUDP...");
		if (mCheckingTimeoutTask != null) {
			mLooper.removeTask(mCheckingTimeoutTask);
		}
		if (mCheckingLinks != null && !mCheckingLinks.isEmpty()) {
			for (UDPMediaLink link : mCheckingLinks.values()) {
				link.close();
			}
			mCheckingLinks.clear();
		}
		if (mPrimeLink != null) {
			mPrimeLink.close();
			mPrimeLink = null;
		}
		if (mSlaveLink != null) {
			mSlaveLink.close();
			mSlaveLink = null;
		}
		mCheckingTimeoutTask = new TimerTask(
				TimeoutConstants.UDP_CHECK_TIMEOUT) {
			@Override
			public void onTimeout() {
				onCheckTimeout();
			};
		};
		mLooper.addTask(mCheckingTimeoutTask);

		mCheckingLinks = new HashMap<Long, UDPMediaLink>();
		synchronized (mMSAddrGuard) {
			for (IPInfo ms : mMSAddrs) {
				int ip = ms.getIP();
				int group = ms.groupCode();
				for (Integer port : ms.getUdpPorts()) {
					UDPMediaLink link = new UDPMediaLink(mLooper, group, ip,
							port, this, mLoginInfo);
					// The probe is stored before connect, so even a probe that fails to connect is
					// closed by the round's cleanup.
					mCheckingLinks.put(link.addrKey(), link);
					if (link.connect()) {
						link.markCheckConn(true);
						link.checkConnection();
						Log.i(TAG,"[conn-biz]checking to "+link.kInfo);
					} else {
						Log.e(TAG,"[conn-biz]link connect failed:"+link.kInfo);
					}
				}
			}
		}
	}

	/**
	 * Keeps the prime and probes only addresses whose group code differs from the prime's, the
	 * same rule onFirstResponse uses for a slave. It reads mPrimeLink.kGroupCode, so it expects a
	 * prime to be set.
	 */
	private void startCheckSlaveUDP() {
		Log.i(TAG, "[conn-biz]startCheckSlaveUDP...");
		if (mCheckingTimeoutTask != null) {
			mLooper.removeTask(mCheckingTimeoutTask);
		}
		if (mCheckingLinks != null && !mCheckingLinks.isEmpty()) {
			for (UDPMediaLink link : mCheckingLinks.values()) {
				link.close();
			}
			mCheckingLinks.clear();
		}
		if (mSlaveLink != null) {
			mSlaveLink.close();
			mSlaveLink = null;
		}
		mCheckingTimeoutTask = new TimerTask(
				TimeoutConstants.UDP_CHECK_TIMEOUT) {
			@Override
			public void onTimeout() {
				onCheckTimeout();
			};
		};
		mLooper.addTask(mCheckingTimeoutTask);

		mCheckingLinks = new HashMap<Long, UDPMediaLink>();
		synchronized (mMSAddrGuard) {
			for (IPInfo ms : mMSAddrs) {
				int ip = ms.getIP();
				int group = ms.groupCode();
				if(group != mPrimeLink.kGroupCode){
					for (Integer port : ms.getUdpPorts()) {
						UDPMediaLink link = new UDPMediaLink(mLooper, group, ip,
								port, this, mLoginInfo);
						mCheckingLinks.put(link.addrKey(), link);
						link.connect();
						link.markCheckConn(true);
						link.checkConnection();
						Log.d(TAG,"[conn-biz]checking to "+link.kInfo);
					}
				}
			}
		}
	}

	/**
	 * Tries TCP addresses round-robin. It takes the head address, uses its first TCP port, and
	 * re-appends the address only if ports remain; an address with no ports left is gone from
	 * mMSAddrs, UDP probing included. An empty list reports DISCONNECTED. Example: [A{80, 443},
	 * B{80}] tries A:80 and leaves [B{80}, A{443}].
	 */
	private void startTryTCP() {
		mLastTryTcpTime = SystemClock.uptimeMillis();
		Log.w(TAG, "[conn-biz]start try TCP connection...");
		// check tcp link
		if (mTcpLink != null) {
			mTcpLink.close();
			mTcpLink = null;
		}
		synchronized (mMSAddrGuard) {
			if (!mMSAddrs.isEmpty()) {
				IPInfo ms = mMSAddrs.remove(0);
				if (ms.getTcpPorts().isEmpty()) {
					// Java locks are reentrant, so the recursion re-enters mMSAddrGuard safely;
					// the drained address is not put back.
					startTryTCP();
				} else {
					int port = ms.getTcpPorts().remove(0);
					if (!ms.getTcpPorts().isEmpty()) {
						mMSAddrs.add(ms);
					}
					TCPMediaLink link = new TCPMediaLink(mLooper, 0,
							ms.getIP(), port, this, mLoginInfo);
					if (link.connect()) {
						mTcpLink = link;
						Log.i(TAG,"[conn-biz]TCP connecting:"+link.kInfo);
					} else {
						link.close();
						// A failed connect moves on to the next port or address the same way.
						startTryTCP();
					}
				}

			} else {
				Log.e(TAG, "[conn-biz]tcp addrs used out, notify DISCONNECTED.");
				mMediaState = 0;
				if (mStateListener != null) {
					mStateListener.onStateChange(mMediaState);
				}
			}
		}
	}

	/**
	 * Closes the failed link, then acts by its role. A failed prime is replaced by the slave,
	 * which logs in first if it was only a standby, and a new slave probe starts. Without a slave,
	 * the state drops to CONNECTING and TCP is tried unless a probe round is running or TCP is
	 * already logged in. A failed slave starts a slave probe. A failed TCP link with no UDP links
	 * retries TCP.
	 */
	private void handleLinkError(MediaLink link) {
		link.close();
		
		if(mClosing){
			Log.w(TAG,"[conn-biz]ignore link error on closing: "+link.kInfo);
			return;
		}
		
		if (mPrimeLink == link) {
			if(mSlaveLink != null){
				if(!mSlaveLink.isLogined()){
					mSlaveLink.login();
					if (mMediaState == 2) {
						mMediaState = 1;
						mLastBrokenTime = SystemClock.uptimeMillis();
						Log.e(TAG, "[conn-biz]prime link error,switch slave, notify CONNECTING.");
						if (mStateListener != null) {
							mStateListener.onStateChange(mMediaState);
						}
					}
				}
				// switch to slave instantly
				mPrimeLink = mSlaveLink;
				mSlaveLink = null;
				// mPrimeLink now holds the former slave, so startCheckSlaveUDP has a prime group
				// to exclude.
				startCheckSlaveUDP();
	

			}else{

				mPrimeLink = null;
				if (mMediaState == 2) {
					mMediaState = 1;
					mLastBrokenTime = SystemClock.uptimeMillis();
					Log.e(TAG, "[conn-biz]prime link error,no slave, notify CONNECTING.");
					if (mStateListener != null) {
						mStateListener.onStateChange(mMediaState);
					}
				}

				if(mCheckingLinks != null && !mCheckingLinks.isEmpty()){
					Log.w(TAG,"[conn-biz]prime break, but already checking UDP, do nothing...");
				}else{
					// check tcp link is available, or login tcp
					if (mTcpLink != null && mTcpLink.isLogined()) {
						Log.w(TAG,"[conn-biz]prime break, no slave, though TCP is OK.");
					}else{
						Log.e(TAG, "[conn-biz]prime break, no slave, try TCP login...");
						startTryTCP();
					}
				}
			}

		} else if (mSlaveLink == link) {
			mSlaveLink = null;
			// check UDP links to select a slave link
			startCheckSlaveUDP();
		} else if (mTcpLink == link) {
			mTcpLink = null;
			if (mPrimeLink == null && mSlaveLink == null) {
				if (mMediaState == 3) {
					mMediaState = 1;
					mLastBrokenTime = SystemClock.uptimeMillis();
					Log.e(TAG, "[conn-biz]tcp link error,no prime/slave, notify CONNECTING.");
					if (mStateListener != null) {
						mStateListener.onStateChange(mMediaState);
					}
				}
				Log.e(TAG,
						"[conn-biz]tcp break, no prime/slave, try TCP login...");
				long curMs = SystemClock.uptimeMillis();
				final long delta = curMs - mLastTryTcpTime;
				// Retries are kept at least 5000 ms apart. Example: the last attempt was 2000 ms
				// ago, so the retry is scheduled after 3000 ms.
				if (delta < 5000) {
					Log.e(TAG,
							"[conn-biz]start try TCP conn after TCP break, past ms:"
									+ delta);
					mLooper.addTask(new TimerTask(5000 - delta) {
						@Override
						public void onTimeout() {
							if (mClosing) {
								return;
							}
							if(mPrimeLink != null && mPrimeLink.isLogined()){
								// ignore since prime is back
								return;
							}
							// Gives up only if 60 s have passed since mLastBrokenTime and neither
							// connected state was reached in the meantime.
							if(mMediaState != 2 && 
							   mMediaState != 3 &&
									   (SystemClock.uptimeMillis() - mLastBrokenTime >= MAX_CONNECTING_TIME)){

								Log.e(TAG, "[conn-biz]reconnecting for 60s, notify DISCONNECTED.");
								mMediaState = 0;
								if (mStateListener != null) {
									mStateListener.onStateChange(mMediaState);
								}
							}else{
								tryReGetMSAddr();
								// re-login tcp again
								if (mTcpLink != null && mTcpLink.isLogined()) {
									Log.d(TAG,
											"[conn-biz]delayed try TCP though TCP is already logined.");
									return;
								}
								Log.i(TAG,
										"[conn-biz]delayed try TCP connect again after:"
												+ (5000 - delta));
								startTryTCP();
							}
						};
					});
				} else {
					tryReGetMSAddr();
					startTryTCP();
				}
			}
		}
	}

	@Override
	public void onFirstResponse(MediaLink link) {

		// The answering probe is removed from the map first, so the drop loop below does not close
		// it.
		mCheckingLinks.remove(link.addrKey());

		// The first answer becomes prime. A later answer from another group code becomes the slave
		// and ends the round; any other answer, same-group ones included, is closed.
		if (mPrimeLink == null) {

			Log.d(TAG,"[conn-biz]checking found prime link:"+link.kInfo);
			mPrimeLink = link;
			mPrimeLink.login();
		} else {
			if(mSlaveLink == null) {
				if (link.kGroupCode != mPrimeLink.kGroupCode) {
					Log.d(TAG,"[conn-biz]checking found slave link:"+link.kInfo);
					mSlaveLink = link;
					if (mConnNumber == 1) {
						mSlaveLink.startSlave();
					} else {
						mSlaveLink.login();
					}

					if(mCheckingTimeoutTask != null) {
						mLooper.removeTask(mCheckingTimeoutTask);
					}

					// drop others
					for (UDPMediaLink udpLink : mCheckingLinks.values()) {
						udpLink.close();
					}
					mCheckingLinks.clear();
					return;
				}
			}
			link.close();
		}
	}
	
	/**
	 * A prime login closes the switching link and any TCP link. A TCP login starts a full UDP
	 * probe, returns that port to addresses with the same IP, and reports state 3. A prime or
	 * slave login reports state 2.
	 */
	@Override
	public void onLoginSuccess(MediaLink link) {
		/**
		 * 登陆成功了
		 */
		if(mPrimeLink == link){
			// close switching link
			if(mSwitchingLink != null){
				Log.e(TAG, "[conn-biz]onLoginSuc for prime link, close switching link:"+mSwitchingLink.kInfo);
				mSwitchingLink.close();
				mSwitchingLink = null;
			}
			// if login with udp, close tcp
			if (mTcpLink != null) {
				Log.e(TAG, "[conn-biz]onLoginSuc for prime link, close TCP link:"+mTcpLink.kInfo);
				mTcpLink.close();
				mTcpLink = null;
			}
		}else{
			if(mTcpLink == link){
				Log.i(TAG, "[conn-biz]onLoginSuc for tcp link, check all UDP again:"+mTcpLink.kInfo);
				startCheckAllUDP();
			}
		}
		
		if (mPrimeLink == link || mSlaveLink == link) {
			mMediaState = 2;
			Log.e(TAG, "[conn-biz]login suc, notify CONNECTED.");
			if (mStateListener != null) {
				mStateListener.onStateChange(mMediaState);
			}
		}else if (mTcpLink == link) {
			
			// someone's TCP link re-connected,
			// so put back the valid TCP address to try waiting for the next retry
			synchronized (mMSAddrGuard) {
				for(IPInfo ms : mMSAddrs){
					if(ms.getIP() == link.kIP){
						Log.d(TAG, "[conn-biz]put back valid TCP ms addr:"+link.kInfo);
						// Puts back the port that startTryTCP had used up, so a later TCP retry
						// can pick it again.
						ms.getTcpPorts().add(link.kPort);
					}
				}
			}
			
			mMediaState = 3;
			Log.e(TAG, "[conn-biz]tcp login suc, notify CONNECTED_TCP.");
			if (mStateListener != null) {
				mStateListener.onStateChange(mMediaState);
			}
		}
	}

	@Override
	public void onDisconnected(MediaLink link) {
		handleLinkError(link);
	}

	@Override
	public void onLoginFailed(MediaLink link, boolean addrStillValid) {
		// The first entry that matches both the IP and the group code is removed, so later probe
		// rounds and TCP retries skip it; the usual error handling then follows.
		if (!addrStillValid) {
			Log.e(TAG, "[conn-biz]invalidate ms addr:"+link.kInfo);
			// check errLink's address is still in mMSAddrs
			synchronized (mMSAddrGuard) {
				Iterator<IPInfo> it = mMSAddrs.iterator();
				while (it.hasNext()) {
					IPInfo ms = it.next();
					if (ms.getIP() == link.kIP) {
						if (ms.groupCode() == link.kGroupCode) {
							Log.e(TAG, "[conn-biz]removed ms addr:"+ms);
							it.remove();
							break;
						}
					}
				}
			}
		}
		handleLinkError(link);
	}

}
