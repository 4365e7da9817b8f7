package in.privevo.documentsigner.security;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * KeyStore.getInstance("Windows-MY") is used to access the certificates
 * installed in the Windows certificate store.
 */
public class KeystoreUtil {

    /**
     * Null until getKeyStoreAliases runs, and replaced on every call. Form16SignerTask reads it
     * when no key file is given.
     */
    public static KeyStore ks = null;

    private KeystoreUtil() {
    }

    /**
     * Loads the Windows-MY keystore and returns the aliases of its key entries.
     */
    public static Set<String> getKeyStoreAliases()
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        ks = KeyStore.getInstance("Windows-MY");
        ks.load(null, null);
        Enumeration<String> aliases = ks.aliases();

        // Keeps only entries that hold a private key. A HashSet drops duplicates but does not keep
        // the store's order.
        Set<String> uniqueAliases = new HashSet<>();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias))
                uniqueAliases.add(alias);

        }
        return uniqueAliases;
    }

}
