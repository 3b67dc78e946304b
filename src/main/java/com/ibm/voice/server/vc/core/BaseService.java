package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceStateError;

import java.util.HashMap;
import java.util.Locale;

/**
 * The common part of the platform's services: properties go to the platform's per-turn property
 * maps, and resources are resolved with rr.
 */
abstract class BaseService implements Service, MRCPService {
    protected MRCPPlatform mrcpPlat;
    protected Locale locale;
    protected ResourceResolver rr;

    protected BaseService(MRCPPlatform mrcpPlat, Locale locale) {
        this.mrcpPlat = mrcpPlat;
        this.locale = locale;
        this.rr = new ResourceResolver();
    }

    /**
     * A dotted name is a vendor property, any other a VoiceXML property. Both hold for the next
     * turn only.
     */
    public void setProperty(String name, String value) throws ServiceException, IllegalArgumentException {
        if (name.indexOf('.') > -1) {
            if (mrcpPlat.vendorProps == null) {
                mrcpPlat.vendorProps = new HashMap(7);
            }
            mrcpPlat.vendorProps.put(name, value);
        } else {
            mrcpPlat.vxmlProps.put(name, value);
        }
    }

    public String getProperty(String name) {
        return mrcpPlat.getProperty(name);
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Stops the platform's output and input.
     */
    public void interrupt(boolean immediate) throws ServiceStateError {
        mrcpPlat.cancel();
    }

    public void release() {
    }
}
