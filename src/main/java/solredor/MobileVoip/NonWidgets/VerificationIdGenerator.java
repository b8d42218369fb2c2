package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import app.log.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the identity of this app that a verification SMS names: for each signing certificate,
 * the first 11 characters of the Base64 form of the first 9 bytes of
 * SHA-256("packageName certificate").
 */
public class VerificationIdGenerator {

    private final Context context;

    public VerificationIdGenerator(Context context) {
        this.context = context;
    }

    /** One identity per signing certificate; empty when the package has none. */
    public ArrayList<String> generate() {
        ArrayList<String> identities = new ArrayList<>();
        try {
            String packageName = context.getPackageName();
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    // toCharsString gives the certificate as hex text, and that text is what gets
                    // hashed, not the raw bytes.
                    identities.add(hash(packageName, signature.toCharsString()));
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Logger.error("VERIFICATIONID", "Unable to build the verification id", e);
        }
        return identities;
    }

    private static String hash(String packageName, String signature) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update((packageName + " " + signature).getBytes(StandardCharsets.UTF_8));
        // 9 bytes are 72 bits, which Base64 writes as exactly 12 characters; keeping 11 leaves 66
        // bits of the hash.
        byte[] hash = Arrays.copyOfRange(digest.digest(), 0, 9);
        return Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11);
    }
}
