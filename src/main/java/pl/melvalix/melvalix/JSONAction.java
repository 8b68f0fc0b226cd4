package pl.melvalix.melvalix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @brief Odczyt odpowiedzi serwera
 * @details Klasa nie posiada instancji. Zamienia strumień odpowiedzi na tekst UTF-8.
 */
public class JSONAction {

    public static String streamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
