/*
 * Queues up to three outgoing frames and, driven by periodic Tick calls, sends the head frame
 * through cb_SendFrame. It then counts down a reply timeout and resends until the attempt count
 * runs out, then calls cb_NotAnswer and drops the frame. setDataToQueue adds frames, setConfirmRX
 * removes the head when a reply arrives, and setReqPause/setReqResume freeze and unfreeze all
 * countdowns. The three counters are shared between Tick and these methods.
 */
package ru.jaltavel.abc2023;

import java.util.concurrent.CopyOnWriteArrayList;

public class MyResendControl {
    public final String TAG = "MyResendControl";
    /**
     * Once three frames are queued, setDataToQueue discards any further frame without notice.
     */
    private static int QUEUE_LEN = 3;
    public static int QUEUE_TYPE_BLE_READ = 0;
	public static int QUEUE_TYPE_BLE_WRITE = 1;

	private boolean fl_req_pause = false;
    /**
     * One queued frame: the bytes and length handed to cb_SendFrame, the total number of sends,
     * the main (dur_ta) and secondary (ta_d) countdowns in ticks, and the frame type; Tick never
     * reads len_wait.
     */
    private class MyQueue{
        private byte[] data;
        private int len;
        private int amount_resend;
        private int dur_ta;
        private int ta_d;
        private int len_wait;
        private int type_fr;
    }

    private int cnt_resend = 0;
    private int cnt_timeout = 0;
    private int cnt_timeout_d = 0;
    private CopyOnWriteArrayList<MyQueue> myGuege = new CopyOnWriteArrayList<>();

    InterfaceMyResendControl callBackInterf;

    public interface InterfaceMyResendControl{
        void cb_SendFrame(byte[] data, int len, int type_fr);
        void cb_NotAnswer();
    }

    public MyResendControl(InterfaceMyResendControl cbInterf){
        cnt_resend = 0;
        cnt_timeout = 0;
        cnt_timeout_d = 0;
        callBackInterf = cbInterf;
    }

    public void setDataToQueue(byte[] data, int len, int amount_res,  int dur_ta, int ta_d, int len_wait, int type_fr){
        if (myGuege.size() < QUEUE_LEN){
            MyQueue mQ = new MyQueue();
            mQ.data = data;
            mQ.len = len;
            mQ.amount_resend = amount_res;
            mQ.dur_ta = dur_ta;
            mQ.ta_d = ta_d;
			mQ.len_wait = len_wait;
			mQ.type_fr = type_fr;
			myGuege.add(mQ);
        }
    }

    public void Tick(){
        if (fl_req_pause) return;
        // Counts down the secondary timer before the main one is checked.
        if (cnt_timeout_d != 0) cnt_timeout_d--;

        if (cnt_timeout != 0){
            if (cnt_timeout > 1){
                cnt_timeout--;
            }else{
                // The main countdown holds at 1 until ta_d has also run out, so the wait is the
                // longer of the two: with dur_ta 5 and ta_d 8 the timeout fires on the eighth
                // tick.
                if (cnt_timeout == 1){
                    if (cnt_timeout_d == 0){
                        cnt_timeout--;
                    }
                }
            }
            if (cnt_timeout == 0){
                if (cnt_resend != 0){
                    cnt_resend--;
                    // Attempts are used up: report no answer and drop the head. All counters are
                    // now zero, so the next Tick starts the following frame.
                    if (cnt_resend == 0){
                        callBackInterf.cb_NotAnswer();
                        if (!myGuege.isEmpty()) {
							myGuege.remove(0);
						}
                    }else{
                        if (!myGuege.isEmpty()) {
							callBackInterf.cb_SendFrame(myGuege.get(0).data, myGuege.get(0).len, myGuege.get(0).type_fr);
							cnt_timeout_d = myGuege.get(0).ta_d;
							cnt_timeout = myGuege.get(0).dur_ta;
                        }else{
                            cnt_resend = 0;
                            cnt_timeout = 0;
                        }
                    }
                }
            }
        }else{
            // Idle: the first send of the head frame starts only when no attempt is pending and
            // the secondary countdown has finished.
            if ((cnt_timeout == 0) && (cnt_resend == 0) && (cnt_timeout_d == 0) ) {
				if (!myGuege.isEmpty()) {
					callBackInterf.cb_SendFrame(myGuege.get(0).data, myGuege.get(0).len, myGuege.get(0).type_fr);
					cnt_timeout = myGuege.get(0).dur_ta;
					// amount_resend is the total number of sends. For 3, the first send plus two
					// resends happen before cb_NotAnswer. For 0, cnt_resend stays 0, so the frame
					// is sent again every timeout and is never given up.
					cnt_resend = myGuege.get(0).amount_resend;
					cnt_timeout_d = myGuege.get(0).ta_d;
                }
            }
        }

    }


    /**
     * Any reply is taken as the head frame's answer, since data and len_wait are not examined.
     * cnt_timeout_d keeps running, so the next frame waits for it to reach zero.
     */
    public void setConfirmRX(byte[] data, int len_wait){
        if (!myGuege.isEmpty())
            myGuege.remove(0);
        cnt_timeout = 0;
        cnt_resend = 0;
    }

    /**
     * Leaves cnt_timeout_d running and the pause flag unchanged.
     */
    public void setReset(){
        cnt_resend = 0;
        cnt_timeout = 0;
        myGuege.clear();
    }

    public void setReqPause(){
        fl_req_pause = true;
    }

    public void setReqResume(){
        fl_req_pause = false;
    }

    public boolean isFree(){
        if (myGuege.isEmpty()) return true;
		else return false;
    }

}
