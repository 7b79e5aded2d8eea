/*
 * Holds one parameter's value with its alarm, state, step, calibration flag, min/max bounds and a
 * free text string, through plain getters and setters. The ...Str getters pass val, min or max
 * together with point to GlobalParam.StrFormat to build display text.
 */
package ru.jaltavel.abc2023;

public class PoolParam {

    int point;
    int al;
    int val;
    boolean cal;
    int state;
    int step;
    int min;//val min
    int max;//val max
    String str;

    /**
     * Both constructors start with val 0, min 0, max 1, alarm 0, state 0, calibration off and an
     * empty string. This one takes the step, while the other sets step to 0.
     */
    public PoolParam(int d, int step){
        point = d;
        al = 0;
        val = 0;
        cal = false;
        state = 0;
        this.step = step;
        min = 0;
        max = 1;
        str = "";
    }

    public  PoolParam(int d){
        point = d;
        al = 0;
        val = 0;
        cal = false;
        state = 0;
        step = 0;
        min = 0;
        max = 1;
        str = "";
    }

    public void SetAlarm(int a){
        al = a;
    }
    public void SetPoint(int d){
        point = d;
    }
    /**
     * No setter checks ranges, so val is not kept within min and max.
     */
    public void SetVal(int v){
        val = v;
    }
    public void SetValString(String s){str = s;}
    public void SetValMin(int v){ min = v; }
    public void SetValMax(int v){
        max = v;
    }
    public void SetStep(int s){
        step = s;
    }
    public void SetCal(boolean c){
        cal  = c;
    }
    public void SetState(int state){ this.state = state; }

    public int GetAlarm(){
        return al;
    }
    public int GetPoint(){
        return point;
    }
    public int GetVal(){
        return val;
    }
    public String GetValString(){
        return str;
    }
    public int GetValMin(){return min;}
    public int GetValMax(){return max;}
    public int GetStep(){ return step; }
    /**
     * GetValStr formats the integer val, while GetValString returns the separately set str; the
     * two are not linked.
     */
    public String GetValStr(){
        return GlobalParam.StrFormat(val, point);
    }
    public String GetValMinStr(){
        return GlobalParam.StrFormat(min, point);
    }
    public String GetValMaxStr(){
        return GlobalParam.StrFormat(max, point);
    }
    public boolean GetCal(){
        return cal;
    }
    public int GetState(){ return state; }
}
