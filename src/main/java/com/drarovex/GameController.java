/*
 * Reports game controllers being connected and disconnected to native code by polling. The
 * constructor initialises the OUYA controller library. startSearchingForDevices launches one
 * watcher thread that runs its own looper. Every 250 ms it lists the input devices, keeps those
 * that look like gamepads, and compares them with the set from the previous poll, calling the
 * native added or removed callback for each difference. stopSearchingForDevices asks that looper
 * to quit and drops the watcher, so a later start begins with an empty set and reports every
 * connected gamepad as added again.
 */
package com.drarovex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.HashSet;

import tv.ouya.console.api.OuyaController;

public class GameController {
    class ControllerWatcher extends Thread
    {
        /**
         * Poll interval in milliseconds, used both for the first poll and for each one after it.
         */
        private static final int DELAY = 250;
        private GameController mController;

        private Handler mHandler;
        private boolean mQuit = false;
        /**
         * Gamepad ids seen on the last poll; it is only read and replaced on the watcher thread,
         * so it needs no lock.
         */
        private HashSet<Integer> mDeviceIds = new HashSet<Integer>();
        private final int[] KEYS_TO_CHECK = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                                             KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
                                             KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_Z};
        /**
         * At least four of the six buttons must be reported: A, B, X and Y without C and Z passes,
         * but A and B alone fail.
         */
        private final int MINIMUM_KEYS_REQUIRED = 4;

        public ControllerWatcher(GameController controller)
        {
            mController = controller;
        }

        @Override
        public void run()
        {
            // new Handler() binds to the calling thread's looper and throws if there is none, so
            // the looper must be prepared first.
            Looper.prepare();
            // Shares the lock with quit(), so quit either sees the handler and posts its quit, or
            // sets the flag before the handler exists.
            synchronized (this)
            {
                // A quit() made before the handler existed ends the watcher here.
                if (mQuit)
                {
                    return;
                }
                mHandler = new Handler();
            }
            mHandler.postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fire();
                    }
                },
                DELAY
            );
            // Blocks here, running the polls, until the quit posted by quit() stops this looper.
            Looper.loop();
        }

        private boolean isGameDevice(InputDevice inputDevice)
        {
            int sources = inputDevice.getSources();
            // Each mask is compared in full, so a device counts only when its sources contain
            // every bit of at least one of the three masks.
            boolean isObviousGameDevice =
                    ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) ||
                    ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
                    ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
            if (!isObviousGameDevice) {
                return false;
            }

            // count how many of the expected gamepad buttons are present
            int count = 0;
            // hasKeys returns one flag per entry of KEYS_TO_CHECK, in the same order.
            boolean[] keysPresent = inputDevice.hasKeys(KEYS_TO_CHECK);
            for (boolean key : keysPresent) {
                if (key) {
                    count++;
                }
            }

            return (count >= MINIMUM_KEYS_REQUIRED);
        }

        public void fire()
        {
            int[] deviceIds = InputDevice.getDeviceIds();
            HashSet<Integer> newIds = new HashSet<Integer>();

            for (int deviceId : deviceIds)
            {
                InputDevice inputDevice = InputDevice.getDevice(deviceId);
                // Null when the device went away after the id list was read.
                if (inputDevice != null && isGameDevice(inputDevice)) {
                    Integer id = new Integer(deviceId);
                    // On the first poll the old set is empty, so every gamepad already connected
                    // is reported as added.
                    if (!mDeviceIds.contains(id))
                    {
                        mController.onInputDeviceAdded(deviceId);
                    }
                    newIds.add(id);
                }
            }

            // now loop through old ids
            for (Integer id: mDeviceIds)
            {
                if (!newIds.contains(id))
                {
                    // Ids missing from this poll are reported as removed, whether the device was
                    // unplugged or no longer passes isGameDevice.
                    mController.onInputDeviceRemoved(id);
                }
            }

            // Replace old ids with current ones
            mDeviceIds = newIds;

            // Each poll schedules the next, so polling repeats every DELAY ms until the looper
            // quits.
            mHandler.postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fire();
                    }
                },
                DELAY
            );
        }

        /**
         * The quit is posted to the watcher's own thread so that Looper.myLooper() returns this
         * thread's looper; pending polls are then discarded. Before run() has made the handler,
         * the flag alone stops it.
         */
        public synchronized void quit()
        {
            mQuit = true;
            if (mHandler == null)
            {
                return;
            }
            mHandler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Looper.myLooper().quit();
                    }
                }
            );
        }
    }

    private ControllerWatcher mWatcher = null;

    public GameController(final Context applicationContext)
    {
        // The OUYA library is initialised once, when the object is made, before any search can
        // start.
        OuyaController.init(applicationContext);
    }

    void startSearchingForDevices()
    {
        // A second start while a watcher exists does nothing, so one instance never has two
        // polling threads.
        if (mWatcher == null)
        {
            mWatcher = new ControllerWatcher(this);
            mWatcher.start();
        }
    }

    void stopSearchingForDevices()
    {
        if (mWatcher != null)
        {
            mWatcher.quit();
            // Clearing the reference lets the next start create a fresh thread, since a finished
            // Thread cannot be started again.
            mWatcher = null;
        }
    }

    /**
     * Both callbacks are invoked on the watcher thread, not on the thread that started the search.
     */
    public native void onInputDeviceAdded(int deviceId);
    public native void onInputDeviceRemoved(int deviceId);
}
