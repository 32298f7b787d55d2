/*
 * Builds a crash report for an uncaught exception, saves it to the app's external files directory,
 * then hands the exception on to the handler that was the default when this one was constructed.
 * The report holds app and device details from getAppInfo, then the exception with its stack
 * trace, then its direct cause with that cause's trace. Because the constructor captures whichever
 * default handler is current at that moment, an instance has to be created before it is itself
 * made the default. Otherwise it would pass the exception back to itself.
 */
package ru.draritix.netmonitor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;    // "Стандартный" обработчик
    /**
     * Supplies package info and the storage directory, and its class name becomes the report's
     * file name.
     */
    private Context mContext = null;

    // конструктор
    public CrashHandler(Context context) {
        this.defaultUEH      = Thread.getDefaultUncaughtExceptionHandler();
        this.mContext        = context;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable e) {

        // Данные об устройстве, источнике Exception
        String s = getAppInfo(mContext);

        // Stack Trace
        StackTraceElement[] arr = e.getStackTrace();
        // Добавляем в текст отчета
        s = s + e.toString() + "\n\n";
        s = s + "--------- Stack trace ---------\n\n";
        for (int i=0; i<arr.length; i++)
            s = s + "    " + arr[i].toString() + "\n";
        s = s + "-------------------------------\n\n";

        // Cause
        Throwable cause = e.getCause();
        // The cause section is always written, and it stays empty when there is no cause. Only the
        // direct cause is included, not causes nested deeper.
        s = s + "--------- Cause ---------\n\n";
        if (cause != null) {
            s = s + cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i=0; i<arr.length; i++)
                s = s + "    " + arr[i].toString() + "\n";
        }
        s = s + "-------------------------------\n\n";

        // Пишем в каталог внешних файлов приложения файл с именем
        // ИмяКлассаКонтекста_stack.trace
        try {
            File dir = mContext.getExternalFilesDir(null);
            // A null directory is turned into an IOException so the catch below absorbs it and the
            // handoff to the previous handler still runs.
            if (dir == null) throw new IOException("External storage is unavailable");
            dir.mkdir();
            // For a context of class MainActivity the file is "MainActivity_stack.trace". The
            // stream does not append, so each crash overwrites the previous report.
            File file = new File(dir, mContext.getClass().getSimpleName() + "_stack.trace");
            FileOutputStream trace = new FileOutputStream(file);
            // Encoded with the platform default charset.
            trace.write(s.getBytes());
            trace.close();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }

        // Отдаем управление стандартному обработчику
        defaultUEH.uncaughtException(thread, e);
    }


    // Получаем информацию о приложении и устройстве
    public static String getAppInfo(Context context)
    {
        // Each lookup failure is caught on its own and leaves its empty-string or 0 default, so a
        // report string is produced even when package or label lookups fail.
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        int versionCode = 0;
        String appName = "";
        String packageName = "";
        String sysVer = "";
        String devIno = "";
        PackageInfo pi = null;
        ApplicationInfo appInfo = null;

        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        try {
            appInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pi != null) {
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            packageName = pi.packageName;
        }
        if (appInfo != null) {
            // getApplicationLabel returns a CharSequence, which is cast here to String.
            appName = (String) pm.getApplicationLabel(appInfo);
        }
        try {
            devIno = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BRAND + " " + Build.DEVICE;
            sysVer = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Produces a line of label, package, version name and code, then a "Device:" line and an
        // "Android:" line, followed by a blank line that separates it from the exception text.
        return appName + ", " +
                packageName + ", version " + versionName + ", version code " + versionCode +
                "\nDevice: " + devIno +
                "\nAndroid: " + sysVer + "\n\n";
    }
}
