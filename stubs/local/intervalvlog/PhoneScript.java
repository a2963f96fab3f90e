/*
 * Stands in for a user with a phone: the Robolectric host of the start command. It starts the app
 * on the phone stand-in and runs the file of user actions named by the system property "script",
 * printing the screen's texts after each step; with no file it prints the first screen and stops.
 * One action a line ('#' starts a comment):
 *   tap TEXT          taps the view whose visible text contains TEXT (in the open dialog if any)
 *   type N TEXT       types TEXT into the N-th shown field (from 0)
 *   back              closes the open dialog, or presses back
 *   wait MS           lets MS milliseconds of app time pass
 *   notification TEXT taps the notification action whose title contains TEXT
 *   screenshot FILE   draws the screen into a PNG file
 */
package local.intervalvlog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class PhoneScript {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.start();
        System.out.println(phone.screen());
        String script = System.getProperty("script", "");
        try {
            if (!script.isEmpty())
                for (String line : Files.readAllLines(Path.of(script))) {
                    String step = line.trim();
                    if (step.isEmpty() || step.startsWith("#")) continue;
                    System.out.println("> " + step);
                    String[] part = step.split("\\s+", 2);
                    String argument = part.length > 1 ? part[1] : "";
                    switch (part[0]) {
                        case "tap" -> phone.tap(argument);
                        case "type" -> {
                            String[] field = argument.split("\\s+", 2);
                            phone.type(Integer.parseInt(field[0]), field.length > 1 ? field[1] : "");
                        }
                        case "back" -> phone.back();
                        case "wait" -> phone.waitMs(Long.parseLong(argument));
                        case "notification" -> phone.tapNotificationAction(argument);
                        case "screenshot" -> phone.screenshot(new File(argument));
                        default -> throw new AssertionError("unknown action: " + step);
                    }
                    System.out.println(phone.screen());
                }
        } finally {
            phone.stop();
        }
    }
}
