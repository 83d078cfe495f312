/*
 * Stand-in for the 360 game SDK's entry point (sign-in and billing, not rebuilt here). init and
 * destroy only report through android.util.Log. invokeActivity opens the intent's screen and
 * answers with what a test's own setAnswer call set for that function_code, used once; else as a
 * user who backs out, unpaid.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashMap;
import java.util.Map;

public class Matrix {
    private static final String TAG = "Matrix";
    private static final String BACKED_OUT = "{\"error_code\":-1}";
    private static final Map<Integer, String> answers = new HashMap<Integer, String>();

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    public static void destroy(Context context) {
        Log.d(TAG, "destroy");
    }

    /** For tests only: the answer of the next screen opened with this function_code. */
    public static void setAnswer(int functionCode, String answer) {
        answers.put(functionCode, answer);
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        int functionCode = intent.getIntExtra("function_code", 0);
        Log.d(TAG, "invokeActivity " + functionCode);
        context.startActivity(intent);
        callback.onFinished(answers.containsKey(functionCode)
                ? answers.remove(functionCode) : BACKED_OUT);
    }
}
