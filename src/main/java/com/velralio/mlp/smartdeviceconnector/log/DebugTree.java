/*
 * Mirrors each Timber log call to logcat and appends it as a timestamped line to a text file in a
 * fixed directory, one file per day. The constructor registers mReceiver and opens the first file.
 * Both open() and reopen() end by setting an alarm for the next local midnight; that alarm's
 * broadcast returns to mReceiver, which calls reopen() and so sets the next alarm. log() captures
 * the caller frame and sends text through printSingleLine(), which prints to logcat and then calls
 * write(). A failed write closes the file, and later calls see mFileWriter as null and skip the
 * file.
 */
package com.velralio.mlp.smartdeviceconnector.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * デバッグ用ログをデバイス内へ保存するクラス
 */
public class DebugTree extends Timber.DebugTree {
    /** マルチライン書き込み時の最大文字数 */
    private static final int MAX_LOG_LENGTH = 4000;

    /** 呼出元を参照するスタック位置 */
    private static final int STACK_DEPTH = 5;

    /** ログ表示用の不明レベル */
    private static final String UNKNOWN_LEVEl = "?";

    /** タグ表示の先頭に付加する値 */
    private static final String TAG_HEAD = "QR:";

    /** 保存先ディレクトリ */
    private static String LOGS_DIRECTORY = "/mnt/hdd/com.velralio.mlp.smartdeviceconnector/logs";

    /** 保存ファイル名フォーマット */
    private static String NAME_FORMAT = "log-yyyyMMdd-kkmmss.txt";

    /** 保存空ログ時刻フォーマット */
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    /** 保存空ログフォーマット */
    private static String LOG_FORMAT = "%s %s %s %s";

    /** 保存空ログ出力元フォーマット */
    private static String CALLER_FORMAT = " [at %s(%s:%s)]";

    /** ログレベルと表示名の対応 */
    @SuppressWarnings("serial")
    private static final SparseArray<String> LOG_LEVEL_MAP = new SparseArray<String>() {
        {
            put(Log.DEBUG, "D");
            put(Log.ERROR, "E");
            put(Log.INFO, "I");
            put(Log.VERBOSE, "V");
            put(Log.WARN, "W");
            put(Log.ASSERT, "A");
        }
    };

    /** ログ保存用インスタンス */
    private final Calendar mCalendar;

    /** ログ保存用ファイル */
    private FileWriter mFileWriter;

    /** 呼出元クラス・ファイル・行保持用 */
    private String mCallerInfo;

    /** コンテキスト */
    private final Context mContext;

    /** アラームマネージャ */
    private final AlarmManager mAlarmManager;

    /**
     * Private action carried by the midnight alarm's PendingIntent; unregisterDateChangeReceiver()
     * builds an equal intent so cancel() matches the pending alarm.
     */
    private static final String ACTION_DATE_CHANGED = "com.velralio.mlp.bluetoothdatareceiver.DATE_CHANGED";

    /**
     * System broadcast sent when the clock is set, so that a file named for the new time can be
     * started.
     */
    private static final String ACTION_TIME_SET = "android.intent.action.TIME_SET";

    /** 日付変更受信機 */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (ACTION_TIME_SET.equals(intent.getAction())) {
                reopen();
            }
            // The midnight alarm fires once; reopen() sets the next one in its finally block.
            if (ACTION_DATE_CHANGED.equals(intent.getAction())) {
                reopen();
            }
        }
    };

    public DebugTree(final Context context) {
        super();
        // The application context is kept because registerReceiver and PendingIntent.getBroadcast
        // use it for as long as this tree exists.
        mContext = context.getApplicationContext();
        // Holds the construction time, which names the first file; reopen() later moves it to the
        // current time.
        mCalendar = Calendar.getInstance();
        mFileWriter = null;
        mCallerInfo = "";
        /*
         * リスナー登録
         */
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TIME_SET);
        filter.addAction(ACTION_DATE_CHANGED);
        // Registered before open(), so the alarm that open() sets can already be received.
        mContext.registerReceiver(mReceiver, filter);

        open();
    }

    // Synchronized with reopen(): threads that log share the caller info, the writer and the
    // time format, and the receiver swaps the writer on the main thread.
    @Override
    protected synchronized void log(final int priority, final String tag, final String message, final Throwable t) {
        String finalTag = TAG_HEAD + tag;
        // Reads the frame at STACK_DEPTH of a fresh stack trace. The result is kept in a field
        // because printMultipleLines() prints it again as a final line of its own.
        mCallerInfo = this.getCallerInfo(new Throwable().getStackTrace());
        // A message under 4000 chars gets the caller info on the same line; a longer message is
        // split, and the caller info follows as its own line.
        if (message.length() < MAX_LOG_LENGTH) {
            String finalMessage = message + this.mCallerInfo;
            this.printSingleLine(priority, finalTag, finalMessage);
        }
        else {
            this.printMultipleLines(priority, finalTag, message);
        }
    }

    private void printMultipleLines(int priority, String tag, String message) {
        final int messageLength = message.length();
        // 改行文字を読み飛ばしながら行ごとに分割して出力
        for (int i = 0; i < messageLength; i++) {
            // The for loop's i++ steps past each newline. For "ab\ncd", i=0 finds the newline at 2
            // and prints "ab" with i=2; the increment makes i 3, no newline is left, so the end is
            // 5 and "cd" is printed.
            int newline = message.indexOf('\n', i);
            newline = (newline != -1) ? newline : messageLength;
            do {
                // The do-while cuts a single line longer than MAX_LOG_LENGTH into pieces of 4000
                // chars.
                final int end = Math.min(newline, i + MAX_LOG_LENGTH);
                final String part = message.substring(i, end);
                this.printSingleLine(priority, tag, part);
                i = end;
            }
            while (i < newline);
        }
        if (!TextUtils.isEmpty(mCallerInfo)) {
            this.printSingleLine(priority, tag, mCallerInfo);
        }
    }

    private void printSingleLine(int priority, String tag, String message) {
        if (priority == Log.ASSERT) {
            // ASSERT goes to Log.wtf; every other priority goes through Log.println.
            Log.wtf(tag, message);
        }
        else {
            Log.println(priority, tag, message);
        }
        // The file gets the same pieces as logcat, one line each.
        this.write(priority, tag, message);
    }

    private String getCallerInfo(StackTraceElement[] stacks) {
        String callerInfo = "";
        // Gives an empty string when the trace is null or shorter than STACK_DEPTH.
        if (stacks != null && stacks.length >= STACK_DEPTH) {
            String className = stacks[STACK_DEPTH].getClassName();
            String classNameInfo = className.substring(0, className.lastIndexOf("."));
            String fileName = stacks[STACK_DEPTH].getFileName();
            int line = stacks[STACK_DEPTH].getLineNumber();
            callerInfo = String.format(CALLER_FORMAT, classNameInfo, fileName, line);
        }
        return callerInfo;
    }

    private void open() {
        try {
            // 出力ディレクトリが無ければ作成
            File dir = new File(LOGS_DIRECTORY);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // ファイルを作成
            File file = new File(dir.getPath(), (String) DateFormat.format(NAME_FORMAT, mCalendar));
            // If this fails, mFileWriter stays null. write() then skips the file and reopen()
            // returns at once, so no file is opened later.
            mFileWriter = new FileWriter(file);
        } catch (FileNotFoundException e) {
            Log.w(TAG_HEAD + "DebugTree", "open() - warn : FileNotFoundException", e);
        } catch (IOException e) {
            Log.w(TAG_HEAD + "DebugTree", "open() - warn : IOException", e);
        } finally {
            // 日付変更受信機設定
            this.registerDateChangeReceiver();
        }
    }

    private synchronized void reopen() {
        if (mFileWriter == null) {
            return;
        }
        // 新しいファイル名は現在時刻から
        mCalendar.setTime(new Date());
        try {
            // 出力ディレクトリ存在チェック
            File dir = new File(LOGS_DIRECTORY);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // 出力ファイル存在チェック
            File file = new File(dir.getPath(), (String) DateFormat.format(NAME_FORMAT, mCalendar));
            // A file with this name already exists, such as when the alarm and a time change fall
            // in the same second; the current writer is kept.
            if (file.exists()) {
                return;
            }

            // 出力ストリームように切り替え
            close();
            // ファイルを作成
            mFileWriter = new FileWriter(file);
        } catch (FileNotFoundException e) {
            Log.w(TAG_HEAD + "DebugTree", "reopen() - warn : FileNotFoundException", e);
        } catch (IOException e) {
            Log.w(TAG_HEAD + "DebugTree", "reopen() - warn : IOException", e);
        } finally {
            // 日付変更受信機設定
            this.registerDateChangeReceiver();
        }
    }

    private void write(int priority, String tag, String message) {
        // A line reads like "D 01-02 03:04:05.678 QR:Tag message": level letter, time, prefixed
        // tag, then the message.
        if (mFileWriter != null) {
            try {
                // 時刻取得
                final String time = TIME_FORMAT.format(new Date());

                // ログ表示名へ変換
                String level = LOG_LEVEL_MAP.get(priority);
                // SparseArray.get gives null for a priority not in LOG_LEVEL_MAP, and that
                // priority is shown as "?".
                if (TextUtils.isEmpty(level)) {
                    level = UNKNOWN_LEVEl;
                }

                // ログ
                mFileWriter.write(String.format(LOG_FORMAT, level, time, tag, message));
                mFileWriter.write(System.getProperty("line.separator"));
                // Each entry is passed from the writer's buffer to the file before log() returns.
                mFileWriter.flush();

            } catch (FileNotFoundException e) {
                Log.e(TAG_HEAD + "DebugTree", "write(String) - error : FileNotFoundException", e);
                // After a failed write the file is closed and mFileWriter is set to null, so later
                // entries go to logcat only.
                close();
            } catch (IOException e) {
                Log.e(TAG_HEAD + "DebugTree", "write(String) - error : IOException", e);
                close();
            }
        }
    }

    /** Closes the file and stops writing to it, before a new file or after a failed write. */
    private void close() {
        try {
            // Called only while mFileWriter is non-null: by reopen() after its null check, and by
            // write() inside its null check.
            mFileWriter.close();
        } catch (IOException e) {
            Log.w(TAG_HEAD + "DebugTree", "close() - warn : IOException", e);
        }
        mFileWriter = null;
    }

    private void registerDateChangeReceiver() {
        // Cancels the earlier alarm first, so repeated calls leave only one alarm pending.
        unregisterDateChangeReceiver();

        // Finds the next local midnight. At 23:10 on the 5th, the fields reset to 00:00 on the
        // 5th, and adding a day gives 00:00 on the 6th.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_DATE_CHANGED), 0);
        // RTC_WAKEUP fires at that wall-clock time even while the device sleeps.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private void unregisterDateChangeReceiver() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_DATE_CHANGED), 0);
        mAlarmManager.cancel(pendingIntent);
    }
}
