/*
 * Provides the TLS layer for https on the Apache client that HttpRequest registers for port 443.
 * The layered createSocket opens its own SSL socket to the host, closing the given socket when
 * autoClose is set. It then drops protocols whose names start with "SSL", sets the SNI hostname,
 * completes the handshake through getSession, and checks the host with a strict verifier before
 * returning the socket. connectSocket and the no-argument createSocket return null, and isSecure
 * checks the socket type.
 */
package com.galnovio.wonderfie.http;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

import com.galnovio.wonderfie.log2.Log;

public class SniSocketFactory implements LayeredSocketFactory {

	/**
	 * A strict verifier lets a wildcard certificate name match only a single subdomain level.
	 */
	final static HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

	public Socket connectSocket(Socket socket, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params) {
		return null;
	}

	public Socket createSocket() {
		return null;
	}

	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		if (autoClose)
			socket.close();
		SSLCertificateSocketFactory sslFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory
				.getDefault(0);
		// The socket connects to a resolved address, so the hostname for SNI has to be set
		// explicitly on the next lines.
		InetAddress address = InetAddress.getByName(host);
		SSLSocket ssl = (SSLSocket) sslFactory.createSocket(address, port);

		ssl.setEnabledProtocols(tlsProtocols(ssl.getSupportedProtocols()));
		Log.logWarning(SniSocketFactory.class, "Setting SNI hostname");
		sslFactory.setHostname(ssl, host);
		// Starts the handshake if needed. A failed handshake yields an invalid session, which then
		// fails the hostname check below.
		SSLSession session = ssl.getSession();

		if (!hostnameVerifier.verify(host, session))
			throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);

		StringBuilder assLog = new StringBuilder("Established ");
		assLog.append(session.getProtocol()).append(" connection with ");
		assLog.append(session.getPeerHost()).append(" using ");
		assLog.append(session.getCipherSuite());
		Log.logWarning(SniSocketFactory.class, assLog.toString());

		return ssl;
	}

	/**
	 * For example, {"SSLv3","TLSv1","TLSv1.2"} becomes {"TLSv1","TLSv1.2"}.
	 */
	private static String[] tlsProtocols(String[] protocols) {
		List<String> result = new ArrayList<String>();
		for (String protocol : protocols)
			if (!protocol.startsWith("SSL"))
				result.add(protocol);
		return result.toArray(new String[result.size()]);
	}

	public boolean isSecure(Socket socket) {
		if (socket instanceof SSLSocket)
			return ((SSLSocket) socket).isConnected();
		return false;
	}
}
