/*
 * Drives GameController's device watcher through Robolectric's shadow InputManager, adding and
 * removing input devices and advancing the main looper until Engine.calls shows the expected
 * onInputDeviceAdded or onInputDeviceRemoved entry. setUp clears that shared list and starts a
 * search before each test, and tearDown stops it, so every test begins with a running watcher and
 * no leftover calls. The tests cover reporting each device once, restarting the search, carrying
 * on when a listed device has vanished, and which devices count as game controllers.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;


import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {
    /**
     * A key set that, on a gamepad source, is enough for a device to be reported as a controller.
     */
    private static final int[] ABXY = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y};
    private ShadowInputManager input;
    private GameController controller;

    @Before
    public void setUp() {
        Engine.calls.clear();
        input = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        controller = new GameController(RuntimeEnvironment.getApplication());
        controller.startSearchingForDevices();
    }

    @After
    public void tearDown() {
        controller.stopSearchingForDevices();
    }

    /**
     * Registers the device with the shadow InputManager and declares the key codes it reports; the
     * watcher only sees it on a later poll.
     */
    private void add(int id, int sources, int... keys) {
        input.addInputDevice(new InputDevice.Builder().setId(id).setName("dev" + id).setSources(sources).build());
        input.addInputDeviceKeys(id, keys);
    }

    /** Lets the watcher's 250 ms polls run until the engine has heard the given call. */
    private void pollUntil(String call) throws InterruptedException {
        // At most 500 rounds of 250 ms, about two minutes of looper time, before giving up; the
        // real 10 ms sleep gives work on other threads time to post its result.
        for (int i = 0; i < 500 && !Engine.calls.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
        // Fails unless the call was heard exactly once, so a duplicate report is caught as well as
        // a missing one.
        assertEquals(call, 1, Collections.frequency(Engine.calls, call));
    }

    @Test
    public void reportsAGamepadOnceUntilItGoesAndSearchesAgainAfterARestart() throws Exception {
        add(7, InputDevice.SOURCE_GAMEPAD, ABXY);
        pollUntil("GameController.onInputDeviceAdded(7)");
        input.removeInputDevice(7);
        pollUntil("GameController.onInputDeviceRemoved(7)");
        // Removing the device must not bring a second add report for the same id.
        assertEquals(1, Collections.frequency(Engine.calls, "GameController.onInputDeviceAdded(7)"));

        // Stopping and starting again must resume polling, which shows when the new device 8 is
        // reported.
        controller.stopSearchingForDevices();
        controller.startSearchingForDevices();
        add(8, InputDevice.SOURCE_GAMEPAD, ABXY);
        pollUntil("GameController.onInputDeviceAdded(8)");
    }

    @Test
    public void keepsPollingWhenADeviceIsGoneBeforeItsLookup() throws Exception {
        add(7, InputDevice.SOURCE_GAMEPAD, ABXY);
        // Id 1 is listed but its device is gone, as when it is unplugged during a scan.
        SparseArray<InputDevice> devices = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                Class.forName("android.hardware.input.InputManagerGlobal"), "getInstance"), "mInputDevices");
        // Puts a null entry for id 1 into InputManagerGlobal's device table, reached by
        // reflection, so looking up id 1 yields no device; polling must still go on and report
        // device 7.
        devices.put(1, null);
        pollUntil("GameController.onInputDeviceAdded(7)");
    }

    @Test
    public void qualifiesOnlyJoystickOrGamepadSourcesWithFourOfTheSixButtons() throws Exception {
        int[] abc = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_C};
        int[] xyz = {KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Z};
        // Device 1 is a gamepad with only three buttons, device 2 has four buttons but keyboard
        // and D-pad sources, device 3 is a joystick given all six buttons in two calls, and device
        // 4 is a gamepad with ABXY; only 3 and 4 should be reported.
        add(1, InputDevice.SOURCE_GAMEPAD, abc);
        add(2, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, ABXY);
        add(3, InputDevice.SOURCE_JOYSTICK, abc);
        input.addInputDeviceKeys(3, xyz);
        add(4, InputDevice.SOURCE_GAMEPAD, ABXY);
        pollUntil("GameController.onInputDeviceAdded(3)");
        pollUntil("GameController.onInputDeviceAdded(4)");
        // The sorted set of every recorded call must hold exactly the two adds, so devices 1 and 2
        // were never reported.
        assertEquals("[GameController.onInputDeviceAdded(3), GameController.onInputDeviceAdded(4)]",
                new java.util.TreeSet<>(Engine.calls).toString());

        // Id 4 comes back as a keyboard, so the same id no longer qualifies and must be reported
        // as removed.
        input.removeInputDevice(4);
        add(4, InputDevice.SOURCE_KEYBOARD, ABXY);
        pollUntil("GameController.onInputDeviceRemoved(4)");
    }
}
