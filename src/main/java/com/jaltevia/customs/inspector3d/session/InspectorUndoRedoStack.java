package com.jaltevia.customs.inspector3d.session;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Undo and redo history of recorded edits. Each step holds the actions that put the state back
 * and forward again. A new record clears the redo side. Records made while a step replays are
 * ignored, so restoring state through the normal edit paths does not record again.
 */
public final class InspectorUndoRedoStack {
    private final Deque<Step> undoSteps = new ArrayDeque<>();
    private final Deque<Step> redoSteps = new ArrayDeque<>();
    private boolean grouping = false;
    private Step openGroup = null;
    private boolean replaying = false;

    public void record(Runnable undoAction, Runnable redoAction) {
        if (replaying) {
            return;
        }
        redoSteps.clear();
        // Inside a group, later records fold into the group's step: it keeps the first undo and
        // takes the newest redo.
        Step step = openGroup != null && undoSteps.peek() == openGroup
                ? new Step(undoSteps.pop().undo(), redoAction)
                : new Step(undoAction, redoAction);
        undoSteps.push(step);
        if (grouping) {
            openGroup = step;
        }
    }

    /**
     * Everything recorded until endGroup becomes one step, e.g. one gizmo drag.
     */
    public void beginGroup() {
        grouping = true;
        openGroup = null;
    }

    public void endGroup() {
        grouping = false;
        openGroup = null;
    }

    public void undo() {
        Step step = undoSteps.poll();
        if (step == null) {
            return;
        }
        replay(step.undo());
        redoSteps.push(step);
    }

    public void redo() {
        Step step = redoSteps.poll();
        if (step == null) {
            return;
        }
        replay(step.redo());
        undoSteps.push(step);
    }

    public void clear() {
        undoSteps.clear();
        redoSteps.clear();
        openGroup = null;
    }

    private void replay(Runnable action) {
        replaying = true;
        try {
            action.run();
        } finally {
            replaying = false;
        }
    }

    private record Step(Runnable undo, Runnable redo) {}
}
