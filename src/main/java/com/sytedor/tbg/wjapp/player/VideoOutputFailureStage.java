/*
 * Four labels for steps of video output setup.
 */
package com.sytedor.tbg.wjapp.player;

public enum VideoOutputFailureStage {
    SCHEDULER_PREPARE,
    RENDER_TASK_POST,
    RENDER_INITIALIZE,
    INITIALIZE_WAIT
}
