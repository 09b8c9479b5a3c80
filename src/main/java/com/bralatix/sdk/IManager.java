package com.bralatix.sdk;

/**
 * Shared by the Core, Recording and Score managers. Each one delegates observer handling to its
 * own ManagerHelper.
 */
public interface IManager {

    /**
     * add UI as observer
     * 
     * @param observer
     */
    public void addObserver(ObserverCallBack observer);

    /**
     * remove observer
     * 
     * @param observer
     */
    public void removeObserver(ObserverCallBack observer);

    /**
     * Returns an error code to the UI for displaying messages to the user, i.e.: error dialogs
     * 
     * @return the error code
     */
    public GeneralError getAndClearUserErrorCode();

}
