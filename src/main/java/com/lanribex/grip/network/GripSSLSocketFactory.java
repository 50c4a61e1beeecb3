package com.lanribex.grip.network;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Adds only a truststore constructor to the library's SSL socket factory.
 */
public class GripSSLSocketFactory extends SSLSocketFactory {
	/**
	 * Constructor
	 * @param truststore
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public GripSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, 
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
	}

	/**
	 * @return The default SSL socket factory
	 */
	public static SSLSocketFactory getSocketFactory() {
		// Returns the library's default factory, not an instance of this class. The https scheme
		// of both clients is registered with it.
		return SSLSocketFactory.getSocketFactory();
	}
}
