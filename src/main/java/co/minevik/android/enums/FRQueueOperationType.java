package co.minevik.android.enums;

/**
 * Operation carried out by FallbackRequest.dispatch().
 */
public enum FRQueueOperationType {
    /** Queue a request for the next bulk upload. */
    FE_FALLBACK_OPERATION_ADD_REQUEST,
    /** Queue a crash report request. */
    FE_FALLBACK_OPERATION_ADD_CRASH_REQUEST,
    /** Queue a video for upload. */
    FE_FALLBACK_OPERATION_ADD_VIDEO,
    /** Remove a queued video. */
    FE_FALLBACK_OPERATION_REMOVE_VIDEO,
    /** Send the queued items. */
    FE_FALLBACK_OPERATION_SEND
}
