package GarleLin.DeviceInfo;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * CPU features the media engine asks about before it picks its code paths. A 64-bit ARM CPU always
 * has both; a 32-bit ARM CPU lists them in the Features line of /proc/cpuinfo; other CPUs have
 * neither.
 */
public class CDeviceInfo {
    private static CDeviceInfo instance = null;
    /**
     * Read from /proc/cpuinfo once and then kept, even when the read failed and left it empty.
     */
    private String cpuFeatures = null;

    public static CDeviceInfo getInstance() {
        if (instance==null)  {
            instance = new CDeviceInfo();
        }
        return instance;
    }

    private CDeviceInfo() {
    }

    public boolean HasNeonSupport() {
        return isArm64() || getCpuFeatures().contains("neon");
    }

    public boolean HasVfpSupport() {
        // This is a substring match, so "vfpv3" also counts as vfp.
        return isArm64() || getCpuFeatures().contains("vfp");
    }

    private boolean isArm64() {
        // Checks the ABIs the device supports, not the ABI this process runs with.
        return Build.SUPPORTED_ABIS != null && Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
    }

    private String getCpuFeatures() {
        if (cpuFeatures == null) {
            StringBuilder features = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("Features")) {
                        // Lowercased so the match ignores case. The space keeps two lines apart:
                        // "features : neon" and "features : vfp" join as "features : neon features
                        // : vfp ".
                        features.append(line.toLowerCase(Locale.US)).append(' ');
                    }
                }
            } catch (IOException e) {
                // Without /proc/cpuinfo no feature is reported.
            }
            cpuFeatures = features.toString();
        }
        return cpuFeatures;
    }
}
