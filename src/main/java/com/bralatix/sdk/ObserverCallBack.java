/*
 * Registered through a manager's addObserver to be told of changes.
 */
package com.bralatix.sdk;

public interface ObserverCallBack {
    public void notifyCallBack();
}
