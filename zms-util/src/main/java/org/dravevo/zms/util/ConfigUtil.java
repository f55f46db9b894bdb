package org.dravevo.zms.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Read and write failures are logged and never thrown to the caller.
 */
public class ConfigUtil
{
    private static final String LOG_TAG = ConfigUtil.class.getSimpleName();

    /**
     * Shared Gson instance for JSON serialisation/deserialisation.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    /**
     * Save the given config to a JSON file at the given configPath.
     *
     * @param configPath The path to the config file to be saved. It should be a JSON file.
     * @param config  The config object to be saved.
     * @param <T> The type of the config object.
     */
    public static <T> void saveConfig(String configPath, T config)
    {
        // The absolute form gives a bare file name a parent directory, so getParentFile() is not
        // null.
        File configFile = new File(configPath).getAbsoluteFile();
        if (!configFile.exists())
        {
            File parent = configFile.getParentFile();
            // Only the parent directory is created here; if that fails nothing is written and the
            // caller is not told.
            if (!parent.exists() && !parent.mkdirs())
            {
                Log.e(LOG_TAG, "Failed to create directory: " + parent.getAbsolutePath());
                return;
            }
        }
        // FileWriter truncates an existing file, so a failure partway through can leave it cut
        // short.
        try (FileWriter configWriter = new FileWriter(configFile))
        {
            GSON.toJson(config, configWriter);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Failed to save config file: " + configFile.getAbsolutePath(), e);
        }
    }

    /**
     * Load a config from the given configPath. If the file does not exist, a new config will be created using the provided defaultConfigSupplier by calling get().
     *
     * @param configPath           The path to the config file to be loaded. It should be a JSON file.
     * @param configClass          The class of the config object to be loaded from the file.
     * @param defaultConfigSupplier Supplier function to provide a default config object if the file does not exist or cannot be loaded.
     * @param <T>                  The type of the config object.
     * @return The loaded config object.
     */
    @NotNull
    public static <T> T loadConfig(String configPath, Class<T> configClass, Supplier<T> defaultConfigSupplier)
    {
        T config = null;

        File configFile = new File(configPath).getAbsoluteFile();
        // A missing file is first written from the supplier, so the defaults end up on disk and
        // are then read back like any other file.
        if (!configFile.exists())
        {
            saveConfig(configPath, defaultConfigSupplier.get());
        }
        try (FileReader configReader = new FileReader(configFile))
        {
            config = GSON.fromJson(configReader, configClass);
        }
        catch (IOException | JsonParseException e)
        {
            Log.e(LOG_TAG, "Failed to read config file: " + configFile.getAbsolutePath(), e);
        }
        // This also covers an empty file, for which Gson returns null, and read or syntax failures;
        // the supplier is called again, so it must be able to return a fresh default each time.
        if (config == null)
        {
            Log.e(LOG_TAG, "Failed to load config: " + configFile.getAbsolutePath());
            return defaultConfigSupplier.get();
        }
        return config;
    }
}
