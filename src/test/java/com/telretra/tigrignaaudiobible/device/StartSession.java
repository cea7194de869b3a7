package com.telretra.tigrignaaudiobible.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * One session of the start on the stand-in device: launches the launcher activity, then runs each
 * action line from standard input and prints the screen after it. Not a test (Start runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {

    @Test
    public void run() throws IOException {
        Device device = new Device();
        device.launch();
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                if (line.equals("menu")) {
                    System.out.print(device.menuText());
                    continue;
                }
                device.act(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            System.out.print(device.screen());
            System.out.flush();
        }
    }
}
