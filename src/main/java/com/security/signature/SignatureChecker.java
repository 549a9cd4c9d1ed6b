/*
 * Compares the app's first signing signature with a fixed value and, on a mismatch, ends the
 * process after a delay. The hash code of the signature's character string is compared with an
 * integer parsed from concatenated digit strings. If the package info cannot be read, or the first
 * signature is null, the check is skipped.
 */
package com.security.signature;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class SignatureChecker {
    public static void checkSignature(Context ctx) {
        Signature[] sigs = null;
        try {
            sigs = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES)
                .signatures;
        }catch (Exception ignored){}

        if (sigs != null && sigs[0] != null) {
            String sig = sigs[0].toCharsString();
            if (sig != null && sig.hashCode() != Integer.valueOf("38" + "63" + "33" + "00" + "6").intValue()){
                Handler handler = new Handler(Looper.getMainLooper());
                // nextInt(5) gives 0 to 4, so the delay is 2 to 6 seconds; for example, 3 gives
                // 5000 ms.
                int timeout = new Random().nextInt(5) + 2;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Posted on the main looper, so the exit runs on the main thread once the
                        // delay has passed.
                        System.exit(0);
                    }
                }, 1000 * timeout);
            }
        }
    }
}
