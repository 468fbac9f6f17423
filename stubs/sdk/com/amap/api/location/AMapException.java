// Stand-in for the error object of the old AMap location SDK's weather results: code 0 means
// the result holds data; any other code means it has none.
package com.amap.api.location;

public class AMapException extends Exception {

    private final int mErrorCode;

    public AMapException(int errorCode, String errorMessage) {
        super(errorMessage);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
