package com.aldeto.androidtv.interfaces;

import com.aldeto.androidtv.model.LocalData;

/**
 * What RemoteManager tells its subscriber when the channel data or the IP TV data is ready.
 */
public interface IMainFragment {
    void notifyOnLocalDataAvailable(LocalData localData);

    void notifyOnIpTvLocalDataAvailable(LocalData localData);
}
