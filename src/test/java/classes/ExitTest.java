/*
 * Checks that quitting saves settings a new start reads back. It runs the game in language 2 with
 * a temporary home, checks the French main menu and marks a level as started in Game.settings. It
 * then chooses Quitter and waits for the exit. A second JVM with the same home must report
 * language 2 and a menu led by Continuer and Choisir le niveau.
 */
package classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class ExitTest {

    // The main menu's entries of a second run, in a JVM of its own: the game reads its settings once
    private static String secondRun(File home) throws Exception {
        // The child JVM shares the classpath and gets the temporary home, so it finds the file the
        // first run saved.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "classes.Play").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream()));
        StringBuffer lines = new StringBuffer();
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("language ") || line.startsWith("menu ")) {
                lines.append(line).append('\n');
            }
        }
        run.waitFor();
        return lines.toString();
    }

    @Test
    public void exitSavesTheSettingsThatTheNextStartReadsBack() throws Exception {
        // The unique temporary file is deleted and made again as an empty directory.
        File home = File.createTempFile("brat2", "");
        home.delete();
        home.mkdirs();
        // This JVM's run then saves into the same home the child reads.
        System.setProperty("user.home", home.getPath());
        Play.startIn(2, "file");
        assertEquals("Nouvelle partie|Options|Aide|Inviter un ami|Plus de jeux|À propos|Quitter|", Play.labels());
        // A level once started is what Continue goes back to
        Game.settings[3] = 4;
        Game.settings[4] = 2;
        Play.choose("Quitter");
        // The second run starts only after the first has exited.
        Play.waitForExit();
        String second = secondRun(home);
        assertTrue(second, second.startsWith("language 2\nmenu Continuer|Choisir le niveau|Nouvelle partie|"));
    }
}
