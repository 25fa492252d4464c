/*
 * Runs the whole client through the host with scripted input. It imports a PMX as the Doll preset,
 * waits for it to load, and opens the inspector. There it adds a key at frame 10, drags it to
 * frame 30, undoes the drag and saves. The state file on disk shows the result: after the save it
 * holds the key at 10 beside the existing frame 0 key. Redo then Done must move the key to 30,
 * save it, and return to the model select screen.
 */
package com.jaltevia.customs.inspector3d.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.List;

import com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.ui.ModelSelectScreen;
import com.jaltevia.customs.inspector3d.persistence.InspectorStateStore;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The inspector opened from the player preset screen edits a key, undoes, redoes and saves its state. */
class InspectorJobTest {
    @BeforeAll
    static void needsDisplay() {
        // assumeTrue marks the tests as skipped, not failed, when no display variable is set.
        assumeTrue(System.getenv("DISPLAY") != null, "no display, so no GL context");
    }

    /**
     * Loads the saved state from the preset folder and returns the Root position X key frames in
     * stored order; orElseThrow fails the test if that track was never saved.
     */
    private static List<Integer> savedRootXFrames(ModelPreset preset) {
        return InspectorStateStore.load(preset.folder).clip.tracks.stream()
            .filter(track -> track.id.equals("Root::POSITION_X")).findFirst().orElseThrow()
            .keys.stream().map(key -> key.frame).toList();
    }

    @Test
    void aKeyMovedOnThePresetsTimelineUndoesRedoesAndIsSavedInItsState(@TempDir Path run) throws Exception {
        // Set before the host starts, pointing the config directory at this run's temp folder.
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        // A PMX file with a bone named Root, which gives the Root::POSITION_X track read back
        // below.
        Path pmx = MmdTestFiles.pmxEnd(MmdTestFiles.bone(MmdTestFiles.pmx(1), "Root", 0, 0, 0, -1, 0))
            .write(run.resolve("doll.pmx"));
        Launcher host = new Launcher();
        host.start();
        // K opens the preset screen; the two typed fields take the PMX path and the name Doll, and
        // the preset is then looked up by the id doll.
        for (String action : new String[]{"key K", "click Import", "type 0 " + pmx, "type 1 Doll", "click Import"}) {
            host.act(action);
        }
        ModelPreset doll = PresetManager.getInstance().getById("doll").orElseThrow();
        // Polls every 10 ms, at most 1000 times (about ten seconds); a preset that never loads
        // does not fail here, but at the assertions that follow.
        for (int i = 0; i < 1000 && doll.getLoadStatus() != ModelPreset.LoadStatus.LOADED; i++) {
            Thread.sleep(10);
        }

        // The timeline's first track, Root Pos X, is the row at y 260..276; frames 10 and 30 are at x 207 and 237.
        for (String action : new String[]{"click Inspector", "tick", "mouse 207 268", "click +Key", "drag 207 268 237 268",
            "key LEFT_CONTROL+Z", "key LEFT_CONTROL+S"}) {
            host.act(action);
        }
        // Frame 0 was already keyed; the undo put the new key back at 10 before Ctrl+S saved.
        assertEquals(List.of(0, 10), savedRootXFrames(doll));

        // Redo reapplies the drag to frame 30, and Done saves again before it leaves the
        // inspector.
        host.act("key LEFT_CONTROL+Y");
        host.act("click Done");
        assertEquals(List.of(0, 30), savedRootXFrames(doll));
        assertInstanceOf(ModelSelectScreen.class, Minecraft.getInstance().gui.screen());
    }
}
