/*
 * Wraps a Smack XMPPConnection built from either a service name or a host, plus a port, and
 * connects on the first getConnection. connect takes the host when it is set, uses the service
 * name only when the host is empty, and throws XMPPException when both are empty. Each connect
 * method replaces the connection field, and disconnect sets it to null so the next getConnection
 * connects again.
 */
package com.calvovel.im.common;

import java.io.Serializable;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 
 * @Description: IM连接
 * 
 */
public class IMConnection implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serviceName;
	private String host;
	private int port;
	/**
	 * Null before the first connect and after disconnect; getConnection treats null as not
	 * connected.
	 */
	private XMPPConnection connection = null;

	public IMConnection() {

	}

	public IMConnection(String serviceName, String host, int port) {
		this.serviceName = serviceName;
		this.host = host;
		this.port = port;
	}

	public void connect() throws XMPPException {
		// When serviceName and host are both set, only the host connection is opened and kept in
		// connection.
		if (getServiceName() != null && getServiceName().length() > 0 && (getHost() == null || getHost().length() <= 0)) {
			connectWithServiceNameAndPort();
		}
		if (getHost() != null && getHost().length() > 0) {
			connectWithHostNameAndPort();
		}
		// Checked after both attempts; with both values null or empty neither branch ran, so
		// nothing was opened.
		if ((getServiceName() == null || getServiceName().length() <= 0) && (getHost() == null || getHost().length() <= 0)) {
			throw new XMPPException("Can't connect to XMPP Server, please check!");
		}
	}

	/**
	 * Needs a prior connect, since connection is null otherwise and calling disconnect on it
	 * fails.
	 */
	public void disconnect() {
		connection.disconnect();
		connection = null;
	}

	/**
	 * 获取connection对象
	 * 
	 * @return XMPPConnection
	 * @throws XMPPException
	 */
	public XMPPConnection getConnection() throws XMPPException {
		// Because the connect methods assign connection before calling connect(), a connect that
		// throws leaves a non-null, unconnected object here, which later calls return without
		// retrying.
		if (connection == null) {
			this.connect();
		}
		return connection;
	}

	/**
	 * 根据服务名和端口建立连接
	 * 
	 * @throws XMPPException
	 */
	public void connectWithServiceNameAndPort() throws XMPPException {
		ConnectionConfiguration config = getConnConfigWithServiceNameAndPort();
		connection = new XMPPConnection(config);
		connection.connect();
	}

	/**
	 * 根据主机名和端口建立连接
	 * 
	 * @throws XMPPException
	 */
	public void connectWithHostNameAndPort() throws XMPPException {
		ConnectionConfiguration config = getConnConfigWithHostAndPort();
		connection = new XMPPConnection(config);
		connection.connect();
	}

	/**
	 * 根据服务名匹配连网配置
	 * 
	 * @return ConnectionConfiguration
	 */
	private ConnectionConfiguration getConnConfigWithServiceNameAndPort() {
		// DEBUG_ENABLED is a static Smack flag, so this switches debugging off for every
		// connection, not just this one.
		Connection.DEBUG_ENABLED = false;
		// The same two-argument constructor is used for both cases, so serviceName is passed where
		// Smack takes a host.
		ConnectionConfiguration config = new ConnectionConfiguration(serviceName, port);
		return config;
	}

	/**
	 * 根据主机名和端口号匹配连网配置
	 * 
	 * @return ConnectionConfiguration
	 */
	private ConnectionConfiguration getConnConfigWithHostAndPort() {
		Connection.DEBUG_ENABLED = false;
		ConnectionConfiguration config = new ConnectionConfiguration(host, port);
		return config;
	}

	/**
	 * 获取服务名
	 * 
	 * @return
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * 设置服务名
	 * 
	 * @param serviceName
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * 获取主机名
	 * 
	 * @return
	 */
	public String getHost() {
		return host;
	}

	/**
	 * 设置主机名
	 * 
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * 获取端口号
	 * 
	 * @return
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 设置端口号
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

}
