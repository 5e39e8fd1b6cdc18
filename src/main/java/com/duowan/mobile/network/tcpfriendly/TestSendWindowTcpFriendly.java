/*
 * Drives a SenderSide and a ReceiverSide with a fixed out-of-order sequence list, sleeping each
 * entry's rtt value before acking so that each r_sample is roughly that delay. Receiver feedback
 * is routed to onFeedback in that method's parameter order, and the sender's smoothed r is copied
 * into the receiver before each arrival.
 */
package com.duowan.mobile.network.tcpfriendly;

import android.os.SystemClock;

import com.duowan.mobile.protocol.PPackVideoStreamDataAck;

public class TestSendWindowTcpFriendly {

	
	public void testCase1() {
		
		short[] seq = {1,3,4,5,4,6,8,9,10,7,13,12,11};
		int[] rtt = {10,20,15,25,30, 45,60,45,30, 30,30,30,30};
		SenderSide sender = new SenderSide(null);
		ReceiverSide.IReceiverNotifier notifier = new ReceiverSide.IReceiverNotifier() {
			
			@Override
			public void notifyPacketLossDetected(int start_seq) {
				
			}
			
			@Override
			public void notifyFeedback(int linkseq, int p, int x_recv) {
				sender.onFeedback(linkseq, x_recv, p);
				sender.dumpParams();
			}
		};
		
		ReceiverSide receiver = new ReceiverSide(notifier);
		
		PPackVideoStreamDataAck videoAck = new PPackVideoStreamDataAck();
		for (int i=0; i<seq.length; ++i) {
			videoAck.seq = seq[i];
			videoAck.stampc = (int) System.currentTimeMillis();
			
			SystemClock.sleep(rtt[i]);     /*先休眠一个rtt*/
			sender.onAck(videoAck.stampc, 0);
			
			receiver.r = sender.r;
			receiver.onPacketArrive(seq[i]&0xFFFF, 0, 1076);
		}
	}
}
