/*
 * Calls the private hooks of GameRendererMixin by reflection on an anonymous subclass instance,
 * after storing the host's client and main camera in its fields field_4015 and field_18765. One
 * stone is placed once for all tests: a pick that starts at the offset camera origin should hit
 * it, and a pick from the eyes should pass beside it. The perspective and settings are static
 * state, so each test sets both before it picks.
 */
package com.jaltevia.custom.camerahelper.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.jaltevia.custom.camerahelper.CameraHelperSettings;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_5498;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The crosshair hooks as the game renderer runs them, on the host's camera and local player (eyes at x 0.5, looking +Z). */
class GameRendererMixinTest {
    private static final Launcher HOST = new Launcher();

    private final Minecraft mc = Minecraft.getInstance();
    /**
     * An empty anonymous subclass gives an instance whose fields and methods are reached only by
     * reflection.
     */
    private final GameRendererMixin hooks = new GameRendererMixin() {
    };

    @BeforeAll
    static void joinWithAStoneBesideTheEyeLine() throws Exception {
        HOST.start();
        // The stone fills x 2 to 3 at z 5, so a ray along +Z from eye x 0.5 misses it and one from
        // x 2.5 hits it.
        HOST.act("place 2 65 5 minecraft:stone");
    }

    /**
     * JUnit builds a new test instance, and so a new hooks object, for each test, so the fields
     * are set again every time.
     */
    @BeforeEach
    void onTheHostsRenderer() throws Exception {
        set("field_4015", mc);
        set("field_18765", mc.gameRenderer.mainCamera());
    }

    @Test
    void thirdPersonPickStartsAtTheCameraOffset() throws Exception {
        mc.options.setPerspective(class_5498.THIRD_PERSON_BACK);
        CameraHelperSettings.setTranslationX(2.0F);

        class_243 origin = (class_243) call("cameraHelper$offsetInteractionOrigin", mc.player.method_5836(1.0F),
            mc.player, 4.5D, 3.0D, 1.0F);
        // The eye x of 0.5 plus the translation X of 2.0 gives 2.5.
        assertEquals(2.5D, origin.x, 1.0E-6D);
        // From x 2.5 the ray along +Z reaches the stone at z 5, well within the reach of 20.
        assertEquals(new BlockPos(2, 65, 5), ((BlockHitResult) pick()).getBlockPos());
    }

    @Test
    void firstPersonOrNoOffsetPicksFromTheEyes() throws Exception {
        mc.options.setPerspective(class_5498.FIRST_PERSON);
        CameraHelperSettings.setTranslationX(2.0F);
        // First person ignores the offset, so the ray starts at eye x 0.5 and misses the stone.
        assertFalse(pick() instanceof BlockHitResult);

        mc.options.setPerspective(class_5498.THIRD_PERSON_BACK);
        CameraHelperSettings.setTranslationX(0.0F);
        // A zero offset in third person also leaves the origin at the eyes.
        assertFalse(pick() instanceof BlockHitResult);
    }

    private class_239 pick() throws Exception {
        return (class_239) call("cameraHelper$raycastWithCorrectedOrigin", mc.player, 20.0D, 1.0F, false);
    }

    private Object call(String name, Object... args) throws Exception {
        // The lookup matches by name only and takes the first match, so overloaded hooks would be
        // ambiguous.
        for (Method method : GameRendererMixin.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(hooks, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void set(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on GameRendererMixin itself, not inherited
        // ones.
        Field field = GameRendererMixin.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(hooks, value);
    }
}
