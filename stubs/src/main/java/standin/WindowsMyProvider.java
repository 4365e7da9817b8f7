/*
 * Stand-in for the Windows certificate store of a USB token, which can't be had here: a provider
 * of the KeyStore type "Windows-MY", backed by a PKCS#12 file named by the system properties
 * windowsmy.keystore and windowsmy.password. It serves only what the signer calls: load with no
 * stream, aliases, isKeyEntry, getKey (the token's PIN is the file's password, so the password
 * asked for is ignored) and getCertificateChain. stubs/windows-my.security adds it to a JVM.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class WindowsMyProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public WindowsMyProvider() {
		super("WindowsMyStandIn", "1.0", "Windows-MY key store stand-in backed by a PKCS#12 file");
		putService(new Service(this, "KeyStore", "Windows-MY", WindowsMyKeyStore.class.getName(), null, null));
	}

	public static final class WindowsMyKeyStore extends KeyStoreSpi {
		private KeyStore store;
		private char[] pin;

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			pin = System.getProperty("windowsmy.password", "").toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("windowsmy.keystore", "token.p12"))) {
				store = KeyStore.getInstance("PKCS12");
				store.load(in, pin);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			try {
				return store.aliases();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			try {
				return store.isKeyEntry(alias);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) throws java.security.NoSuchAlgorithmException,
				java.security.UnrecoverableKeyException {
			try {
				return store.getKey(alias, pin);
			} catch (java.security.KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return store.getCertificateChain(alias);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		// Not called by the signer.
		@Override
		public Certificate engineGetCertificate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
