/*
 * Base type for every request result, giving each subclass an emergency message that stays null
 * until set.
 */
package com.telvinor.android.requests.result;

import com.telvinor.android.data.EmergencyMessage;

public abstract class RequestResult {
    protected EmergencyMessage emergencyMessage;

    public EmergencyMessage getEmergencyMessage() {
        return emergencyMessage;
    }

    public void setEmergencyMessage(EmergencyMessage emergencyMessage) {
        this.emergencyMessage = emergencyMessage;
    }
}
