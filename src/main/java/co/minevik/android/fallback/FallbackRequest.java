/*
 * Turns one queue operation into a call on FallbackManager, chosen by operationType. dispatch logs
 * the operation's name at info level first. For the two add-request types it forwards url, json
 * and method; for video add, video remove and send it makes an argument-free call. Any other
 * value, including null, matches no branch and does nothing.
 */
package co.minevik.android.fallback;

import co.minevik.android.enums.FRLogLevel;
import co.minevik.android.enums.FRQueueOperationType;
import co.minevik.android.logging.Logger;
import co.minevik.android.session.SessionManager;

public final class FallbackRequest {

    /**
     * Selects the branch in dispatch; it is compared by identity, so null is tolerated.
     */
    public FRQueueOperationType operationType;
    public String url;
    public String json;
    public String method;
    public String videoId;
    private String label;

    public final void dispatch() {
        if (operationType == FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_REQUEST) {
            Logger.log("Fallback queue request : FE_FALLBACK_OPERATION_ADD_REQUEST", FRLogLevel.FE_LOG_LEVEL_INFO);
            // queueRequest is static, so the instance lookup only makes sure the shared manager
            // has been created.
            FallbackManager.getInstance().queueRequest(url, json, method);
        }
        else if (operationType == FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_CRASH_REQUEST) {
            Logger.log("Fallback queue request : FE_FALLBACK_OPERATION_ADD_CRASH_REQUEST", FRLogLevel.FE_LOG_LEVEL_INFO);
            FallbackManager.getInstance().queueCrashRequest(url, json, method);
        }
        else if (operationType == FRQueueOperationType.FE_FALLBACK_OPERATION_ADD_VIDEO) {
            SessionManager.getInstance();
            Logger.log("Fallback queue request : FE_FALLBACK_OPERATION_ADD_VIDEO", FRLogLevel.FE_LOG_LEVEL_INFO);
            FallbackManager.getInstance();
            FallbackManager.addVideo();
        }
        else if (operationType == FRQueueOperationType.FE_FALLBACK_OPERATION_REMOVE_VIDEO) {
            Logger.log("Fallback queue request : FE_FALLBACK_OPERATION_REMOVE_VIDEO", FRLogLevel.FE_LOG_LEVEL_INFO);
            FallbackManager.getInstance().removeVideo();
        }
        else if (operationType == FRQueueOperationType.FE_FALLBACK_OPERATION_SEND) {
            Logger.log("Fallback queue request : FE_FALLBACK_OPERATION_SEND", FRLogLevel.FE_LOG_LEVEL_INFO);
            FallbackManager.getInstance().sendQueued();
        }
    }
}
