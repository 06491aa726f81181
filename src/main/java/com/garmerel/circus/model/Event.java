/*
 * Decides whether a competition has closed by parsing a fixed deadline string and comparing it
 * with the device clock at call time.
 */
package com.garmerel.circus.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Event {

    private String deadlineDateString = "1-4-2016 23:59:59";

    /**
     * Builds a new formatter and parses the field on every call; if parsing fails it prints the
     * stack trace and returns null.
     */
    public Date getDeadlineDate() {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        Date deadlineDate = null;
        try {
            deadlineDate = format.parse(deadlineDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return deadlineDate;
    }

    public boolean competitionIsEnded() {

        Date currentDate = new Date();
        Date deadlineDate = this.getDeadlineDate();

        // Starting at true means both the past-deadline and exact-match branches report ended, and
        // only a current time strictly before the deadline clears it.
        boolean isEnded = true;

        Log.d("Event", "currentDate : " + currentDate);
        Log.d("Event", "deadlineDate : " + deadlineDate);

        if(currentDate.after(deadlineDate)){
            Log.d("Event","deadline pass");

        }else if(currentDate.equals(deadlineDate)){
            Log.d("Event", "deadline!");

        }else if(currentDate.before(deadlineDate)){
            Log.d("Event", "deadline not pass");
            isEnded = false;
        }else{
            isEnded = false;
        }

        return isEnded;
    }
}
