/*
 * Sets the echo canceller's trace buffer size in Media, and dumps its trace frames to a PCM file
 * in the app's external files directory. A single lazily created instance holds an enabled flag
 * and the buffer size. Both public methods do nothing unless enabled is true and external storage
 * is mounted writable. Each runs its Media call between CLock's myLock and myUnlock.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import shared.MobileVoip.MobileApplication;

/*!
 * This class writes echo canceller trace buffers for debugging.
 * It is disabled by default.
 *
 */

public class AudioSession
{
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AudioSession instance = null;

    /*! Disable by default */
    private boolean enabled = false;

    /**
     * Passed unchanged to SetEchoCancellerTraceMaxBufferSize by applyTraceBufferSize.
     */
    private int maxBufferSize = 60;

    /**
     * Pulls frames until GetEchoCancellerTraceFrame returns false and appends each one to
     * echo_spkmic.pcm, which is recreated on each call. Callers hold CLock around it.
     */
    private void writeEchoTrace() {
        Context context = MobileApplication.instance.getBaseContext();

        File traceDir = context.getExternalFilesDir(null);
        
        File newfile = new File(traceDir, "echo_spkmic.pcm");
        try {
            FileOutputStream out = new FileOutputStream(newfile);

            int numSamplesPerFrame = Media.getInstance().GetEchoCancellerSamplesPerFrame();

            short []lout = new short[numSamplesPerFrame];
            short []rout = new short[numSamplesPerFrame];
            // Two channels times two bytes per sample, so a frame of 160 samples fills 640 bytes.
            byte buf[] = new byte[2*numSamplesPerFrame*2];

            while (Media.getInstance().GetEchoCancellerTraceFrame(lout, rout)) {
                int idx = 0;
                for (int i = 0; i < numSamplesPerFrame; i++) {
                    // Samples are interleaved lout then rout, low byte first: a lout sample of
                    // 0x1234 writes 0x34 then 0x12.
                    buf[idx++] = (byte)lout[i];
                    buf[idx++] = (byte)((lout[i]&0xff00) >> 8);
                    buf[idx++] = (byte)rout[i];
                    buf[idx++] = (byte)((rout[i]&0xff00) >> 8);
                }
                out.write(buf);
            }

            out.close();

        } catch(IOException e) {
            // Errors are only printed; nothing is rethrown to dumpEchoTrace.
            System.out.println("Error storing EC output:"+e.getMessage());
        }
    }

    public static AudioSession getInstance()
    {
        if(instance == null)
        {
            instance = new AudioSession();
        }
        return instance;
    }

    /*!
     * \brief Apply recording size to Media.java.
     */
    public void applyTraceBufferSize()
    {
        if (enabled)
        {
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                CLock.getInstance().myLock();
                Media.getInstance().SetEchoCancellerTraceMaxBufferSize(maxBufferSize);
                CLock.getInstance().myUnlock();
            }
        }
    }

    public void dumpEchoTrace()
    {
        if (enabled)
        {
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                CLock.getInstance().myLock();
                writeEchoTrace();
                CLock.getInstance().myUnlock();
            }
        }
    }

}
