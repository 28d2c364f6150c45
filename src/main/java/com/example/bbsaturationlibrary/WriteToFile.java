/*
 * Writes text files into the default directory from Constants through one buffered stream field.
 * createFile opens that stream, writeString appends to it and close flushes it, so calls must
 * follow that order. writeArray runs the whole sequence on a new thread. verifyStoragePermissions
 * asks the user for storage access. checkPermissions only records the media mount state, which is
 * used for error logging. The field keeps only the most recently opened stream, so one instance
 * writes one file at a time.
 */
package com.example.bbsaturationlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WriteToFile {

    /**
     * Null until createFile runs. Until then, writeString throws NullPointerException and close
     * swallows the failure.
     */
    private BufferedOutputStream out;
    private static final String EXTENSION = "txt";
    private FileWriter writer;
    /**
     * These two flags are set by checkPermissions and read only in the writeArray error logs.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The permission request is asynchronous, so this returns before the user answers. If access
     * is denied, a later createFile fails with an exception.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Reads only the mount state. createFile goes ahead whatever these flags say.
     */
    private void checkPermissions() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // Есть доступ на чтение и запись
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // Есть доступ только на чтение
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else
        // Ничего из выше перечисленного
        {
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
    }

    // генерация названия файла по времени
    public String generateFileName() {
        String fileName ="";

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
        String data = sdf.format(new Date());


        fileName+=data;
        fileName+=".";
        fileName+= EXTENSION;

        Log.d(Constants.TAG, "File name: " + Constants.WRITE_DEFAULT_PATH + fileName);

        return fileName;

    }

    // генерация название файла с указанием типов сигнала
    public String generateFileName(String sign, Date date) {
        String fileName ="";

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmmss");
        if (date == null) {
            date = new Date();
        }
        String data = sdf.format(date);

        fileName+=data;
        fileName+= sign;
        fileName+=".";
        fileName+= EXTENSION;

        Log.d(Constants.TAG, "File name: " + Constants.WRITE_DEFAULT_PATH + fileName);

        return fileName;

    }

    // Создание файла
    public void createFile() throws IOException{
        checkPermissions();

        File fileDir = new File(Constants.WRITE_DEFAULT_PATH);
        if (!fileDir.isDirectory())
        {
            fileDir.mkdir();
        }
        File file = new File(fileDir.getPath(), generateFileName());
        file.createNewFile();
        out = new BufferedOutputStream(new FileOutputStream(file));
    }


    /**
     * ".txt" is always appended, so callers pass the name without an extension.
     */
    public void createFile(String fileName) throws IOException{
        checkPermissions();

        File fileDir = new File(Constants.WRITE_DEFAULT_PATH);
        if (!fileDir.isDirectory())
        {
            fileDir.mkdir();
        }
        File file = new File(fileDir.getPath(), fileName + "." + EXTENSION);
        file.createNewFile();
        out = new BufferedOutputStream(new FileOutputStream(file));
    }


    //Закрытие файла
    public void close()
    {
        try
        {
            out.flush();
            out.close();
        }
        catch (Exception e){}
    }


    // Запись в файл строки (без ковычек)
    public void writeString(String s)throws IOException
    {
        out.write(s.getBytes());
    }


    /**
     * Returns at once, and the writing happens on a new thread. Any failure is logged with the
     * storage flags, and "FileWriter done" is logged whether or not the write succeeded.
     */
    public void writeArray(final Double[] data, final String fileName)
    {
        Log.d(Constants.TAG, "FileWriter data size: " + data.length);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    createFile(fileName);
                    for (int i=0; i<data.length; i++)
                    {
                        writeString(String.valueOf(data[i]) + "\n");
                    }
                    close();
                }
                catch (Exception e)
                {
                    Log.d(Constants.TAG, "FileWriter error: " + e.toString() + " Available: " + mExternalStorageAvailable
                            + " Writeable: " + mExternalStorageWriteable);
                }

                Log.d(Constants.TAG, "FileWriter done");
            } // close run
        }).start();

    }


    /**
     * Works the same way as the other overload but uses a timestamp file name. Two calls in one
     * second write to the same file.
     */
    public void writeArray(final Double[] data)
    {
        Log.d(Constants.TAG, "FileWriter data size: " + data.length);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    createFile();
                    for (int i=0; i<data.length; i++)
                    {
                        writeString(String.valueOf(data[i]) + "\n");
                    }
                    close();
                }
                catch (Exception e)
                {
                    Log.d(Constants.TAG, "FileWriter error: " + e.toString() + " Available: " + mExternalStorageAvailable
                            + " Writeable: " + mExternalStorageWriteable);
                }

                Log.d(Constants.TAG, "FileWriter done");
            } // close run
        }).start();

    }


}
