package ru.jaltavel.abc2023;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.UUID;

/**
 * GATT client of the selected controller (GlobalParam.BLE_Sel_Device). It polls the screen's
 * characteristic (GlobalParam.BLE_CHARACT_CURR in SERVICE_ACON_PARAM) with reads and sends the
 * screen's write frames, one at a time through MyResendControl, and calls the screen back on the
 * main thread. One screen is served at a time: OpenBLE after SetInterfaceCB, CloseBLE on leaving.
 */
public class BluetoothLeService extends Service {
    /** MyResendControl's clock: every duration it counts is in 100 ms ticks. */
    private static final int TICK_MS = 100;
    /**
     * Poll reads use the screens' own write timing (5 sends, 20 ticks = 2 s per send, 5 ticks =
     * 0.5 s gap): a frame at most every 0.5 s, and a controller that stays silent is given up
     * (cb_Finish) after about 10 s.
     */
    private static final int READ_AMOUNT = 5, READ_DUR_TA = 20, READ_TA_D = 5;
    private static final byte[] READ_FRAME = new byte[0];

    public interface InterfaceBLEServ {
        void cb_SendToParse(byte[] data);
        void cb_Finish();
        void cb_IconState(int state);
        void cb_IsConn();
    }

    class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterfaceBLEServ mCB;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mChar;
    private int mState = BluetoothProfile.STATE_DISCONNECTED;
    private boolean flConnected = false;
    private boolean flDelayRefreshStatus = false;
    /**
     * Type of the frame last handed to the GATT: an answer confirms only a frame of its kind, so a
     * late answer to a resent read cannot confirm the write that followed it.
     */
    private int mTypeSent = -1;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Nothing is sent before the characteristic is found: a write queued meanwhile waits.
            if (mChar != null) {
                if (mResend.isFree())
                    mResend.setDataToQueue(READ_FRAME, 0, READ_AMOUNT, READ_DUR_TA, READ_TA_D,
                            GlobalParam.LEN_WAIT_READ_CURR, MyResendControl.QUEUE_TYPE_BLE_READ);
                mResend.Tick();
            }
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    private final MyResendControl.InterfaceMyResendControl cbResend =
            new MyResendControl.InterfaceMyResendControl() {
                @Override
                public void cb_SendFrame(byte[] data, int len, int type_fr) {
                    mTypeSent = type_fr;
                    if (type_fr == MyResendControl.QUEUE_TYPE_BLE_READ) {
                        mGatt.readCharacteristic(mChar);
                    } else {
                        mChar.setValue(data);
                        mGatt.writeCharacteristic(mChar);
                    }
                }

                @Override
                public void cb_NotAnswer() {
                    toScreen(new Runnable() {
                        @Override
                        public void run() {
                            mCB.cb_Finish();
                        }
                    });
                }
            };
    /** Replaced by each OpenBLE, so a pause left over from the previous screen is gone. */
    private MyResendControl mResend = new MyResendControl(cbResend);

    /**
     * GATT callbacks may come on binder threads: each one is moved to the main thread, where all
     * of this service's state lives, and dropped there if its GATT has been closed meanwhile.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) onState(newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) onDiscovered();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] v = ch.getValue();
            onRead(gatt, v == null ? null : v.clone(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch,
                                         byte[] value, int status) {
            onRead(gatt, value == null ? null : value.clone(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt && status == BluetoothGatt.GATT_SUCCESS
                            && mTypeSent == MyResendControl.QUEUE_TYPE_BLE_WRITE) {
                        mTypeSent = -1;
                        mResend.setConfirmRX(null, GlobalParam.LEN_WAIT_WRITE_CURR);
                    }
                }
            });
        }

        private void onRead(BluetoothGatt gatt, byte[] value, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A short answer is neither handed on nor confirmed: the read times out and is resent.
                    if (gatt != mGatt || status != BluetoothGatt.GATT_SUCCESS || value == null
                            || value.length < GlobalParam.LEN_WAIT_READ_CURR) return;
                    if (mTypeSent == MyResendControl.QUEUE_TYPE_BLE_READ) {
                        mTypeSent = -1;
                        mResend.setConfirmRX(value, GlobalParam.LEN_WAIT_READ_CURR);
                    }
                    if (!flConnected) {
                        flConnected = true;
                        toScreen(new Runnable() {
                            @Override
                            public void run() {
                                mCB.cb_IsConn();
                            }
                        });
                    }
                    toScreen(new Runnable() {
                        @Override
                        public void run() {
                            mCB.cb_SendToParse(value);
                        }
                    });
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        CloseBLE();
        super.onDestroy();
    }

    public void SetInterfaceCB(InterfaceBLEServ cb) {
        mCB = cb;
    }

    /** Connects to GlobalParam.BLE_Sel_Device anew, with a fresh (unpaused, empty) resend queue. */
    public void OpenBLE() {
        closeGatt();
        mResend = new MyResendControl(cbResend);
        flConnected = false;
        flDelayRefreshStatus = false;
        BluetoothDevice device = GlobalParam.BLE_Sel_Device;
        if (device != null) mGatt = device.connectGatt(this, false, mGattCallback);
        if (mGatt == null) {
            toScreen(new Runnable() {
                @Override
                public void run() {
                    mCB.cb_Finish();
                }
            });
            return;
        }
        setState(BluetoothProfile.STATE_CONNECTING);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    /** Disconnects and closes the GATT; the screen gets no further callback. */
    public void CloseBLE() {
        mCB = null;
        closeGatt();
        mResend.setReset();
    }

    public void ResendPause() {
        mResend.setReqPause();
    }

    public void ResendResume() {
        mResend.setReqResume();
    }

    public int BLE_isConnected() {
        return mState;
    }

    public boolean isConnected() {
        return flConnected;
    }

    public void ResendsetDataToQueue(byte[] data, int len, int amount_res, int dur_ta, int ta_d, int len_wait, int type_fr) {
        mResend.setDataToQueue(data, len, amount_res, dur_ta, ta_d, len_wait, type_fr);
    }

    public void setFlDelayRefreshStatus(boolean fl) {
        flDelayRefreshStatus = fl;
    }

    public boolean isFlDelayRefreshStatus() {
        return flDelayRefreshStatus;
    }

    private void closeGatt() {
        mHandler.removeCallbacks(mTick);
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mChar = null;
        mTypeSent = -1;
        flConnected = false;
        mState = BluetoothProfile.STATE_DISCONNECTED;
    }

    private void onState(int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            setState(newState);
            mGatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The link is lost, or could not be made.
            closeGatt();
            setState(newState);
            toScreen(new Runnable() {
                @Override
                public void run() {
                    mCB.cb_Finish();
                }
            });
        }
    }

    private void onDiscovered() {
        BluetoothGattService svc = mGatt.getService(UUID.fromString(SampleGattAttributes.SERVICE_ACON_PARAM));
        if (svc != null && GlobalParam.BLE_CHARACT_CURR != null)
            mChar = svc.getCharacteristic(UUID.fromString(GlobalParam.BLE_CHARACT_CURR));
        if (mChar == null) toScreen(new Runnable() {
            @Override
            public void run() {
                mCB.cb_Finish();
            }
        });
    }

    /** Icon codes are the BluetoothProfile states: 0 not connected, 1 connecting, 2 connected. */
    private void setState(int state) {
        mState = state;
        toScreen(new Runnable() {
            @Override
            public void run() {
                mCB.cb_IconState(state);
            }
        });
    }

    /**
     * Runs call (which calls the screen as mCB) on the main thread, unless the screen current now
     * has gone (CloseBLE) by then.
     */
    private void toScreen(final Runnable call) {
        final InterfaceBLEServ cb = mCB;
        if (cb == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cb == mCB) call.run();
            }
        });
    }
}
