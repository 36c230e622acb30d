/*
 * Counts steps from the hardware step counter sensor, whose readings are a running total, by
 * subtracting a baseline kept in the inner SimpleStepCounter listener. start() registers that
 * listener and installs the callback, and stop() unregisters it but keeps its count.
 * getCurrentStep() and resetCounter() read or rebase that count, so both need a successful start()
 * first. Each sensor reading recomputes the count and passes it to the callback.
 */
package com.melvelin.uniplugin_nlservice;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class StepCounter {
    private final String TAG = "StepCounter";

    private OnStepCounterListener mOnStepCounterListener;
    private SensorManager mSensorManager;
    private SimpleStepCounter mStepCounter;
    private boolean mStopped;

    /**
     * Static, so each new StepCounter overwrites it for every instance.
     */
    private static Context mContext;

    private static final int SAMPLING_PERIOD_US = SensorManager.SENSOR_DELAY_FASTEST;

    public StepCounter(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean start(OnStepCounterListener listener) {
        // Replacing the listener also redirects a counter that is already registered, because
        // SimpleStepCounter reads this field on every update; in that case no new registration is
        // made and true is returned.
        mOnStepCounterListener = listener;
        // A counter stopped by stop() is replaced, so the new one counts from its own first reading.
        if (mStopped) {
            mStepCounter = null;
            mStopped = false;
        }
        return addStepCounterListener();
    }

    public void stop() {
        mSensorManager.unregisterListener(mStepCounter);
        mStopped = true;
    }

    /**
     * Only valid after start() returned true; before that mStepCounter is null. After stop() it
     * answers the last count until the next start().
     */
    public int getCurrentStep() {
        return mStepCounter.getCurrentStep();
    }

    public void resetCounter() {
        // Re-bases on the sensor's running total, so the next reading counts from here. With no
        // reading yet, the first one still becomes the baseline.
        if (!mStepCounter.mCleanStep) {
            mStepCounter.cleanStep(mStepCounter.sOffsetStep + getCurrentStep());
        }
    }

    public interface OnStepCounterListener {
        void onChangeStepCounter(int stepCount);
    }

    private boolean addStepCounterListener() {
        if (this.mStepCounter != null) {
            return true;
        } else {
            Sensor sensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // Returns false when the device has no step counter sensor, leaving mStepCounter null.
            if (sensor == null) {
                return false;
            } else {
                // The constructor already calls the listener once with 0.
                this.mStepCounter = new SimpleStepCounter();
                boolean registered = this.mSensorManager.registerListener(this.mStepCounter, sensor, SAMPLING_PERIOD_US);
                Log.i(TAG, "registerSuccess:" + registered);
                return registered;
            }
        }
    }

    class SimpleStepCounter implements SensorEventListener {

        private int sOffsetStep = 0; //传感器返回的累计步数
        private int sCurrStep = 0; //计算后的步数
        /**
         * True until a reading has set the baseline.
         */
        private boolean mCleanStep = true;

        public SimpleStepCounter() {
            updateStepCounter();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Sensor sensor = event.sensor;
            if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                int stepNum = (int) event.values[0]; //累计步数

                // Example: a first reading of 1500 sets the baseline to 1500 and reports 0; a
                // later 1512 reports 12.
                if (mCleanStep) {
                    this.cleanStep(stepNum);
                }

                this.sCurrStep = stepNum - this.sOffsetStep;
                // A total below the baseline, such as 5 after 1512, would give a negative count,
                // so the current total becomes the new baseline and the count restarts at 0.
                if (this.sCurrStep < 0) {
                    this.cleanStep(stepNum);
                }

                this.updateStepCounter();
            }

        }

        private void cleanStep(int stepNum) {
            this.sCurrStep = 0;
            this.sOffsetStep = stepNum; //传感器返回的累计步数
            this.mCleanStep = false;
        }


        public int getCurrentStep() {
            return this.sCurrStep;
        }

        private void updateStepCounter() {
            if (mOnStepCounterListener != null) {
                mOnStepCounterListener.onChangeStepCounter(this.sCurrStep);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
