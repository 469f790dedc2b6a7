/*
 * Lazily created single helper for resource lookups: a color resource as an RGB hex string, a text
 * asset read into one string, and whether the configuration is in night mode.
 */
package pl.nortenex.polishairpollution.ui2;

import static android.content.res.Configuration.UI_MODE_NIGHT_MASK;
import static android.content.res.Configuration.UI_MODE_NIGHT_YES;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ResourceHelper {
    private static ResourceHelper instance;

    private ResourceHelper() {
    }

    public static ResourceHelper getInstance() {
        if (instance == null) {
            instance = new ResourceHelper();
        }
        return instance;
    }

    public String colorToHex(Context context, int color) {
        // The mask keeps the low 24 bits and drops alpha, so 0xFF2196F3 becomes "#2196F3"; %06X
        // pads small values, e.g. 0x0000FF gives "#0000FF".
        return String.format("#%06X", (16777215 & context.getResources().getColor(color)));
    }

    public String readAsset(Context context, String assetName) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(assetName)));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined with '\n' only between them, so no trailing newline is kept and an
            // empty asset yields "".
            boolean firstLine = true;

            while ((line = reader.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                } else {
                    sb.append('\n');
                }
                sb.append(line);
            }

            return sb.toString();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only when opening or reading fails; callers must handle null.
        return null;
    }

    public boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_YES;
    }

}
