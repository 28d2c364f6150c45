package com.example.bbsaturationlibrary;

import android.os.Environment;

// Класс с констнтами для работы с файлами на ОС АНдроид
public class Constants {

    /**
     * Shared log tag; WriteToFile logs file names and errors under it.
     */
    public static final String TAG = "BAD_BOYS";

    // Путь для сохранения файлов по умолчанию
    public static final String WRITE_DEFAULT_PATH =
            Environment.getExternalStorageDirectory().getPath() +
            "/Download" + "/" +
            "BadBoysSaturation" + "/";
}
