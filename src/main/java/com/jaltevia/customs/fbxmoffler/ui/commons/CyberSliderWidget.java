/*
 * Adapts the vanilla slider, whose value is a 0..1 fraction, to an optional linear domain between
 * a min and max with a fixed step. It draws the slider through CyberUiCommons.drawInlineSlider,
 * with the fill anchored at the domain's zero. Subclasses call configureLinearStepping once the
 * range is known; until then, input and drawing behave as the plain slider. After every drag,
 * release or handled key press, the fraction is mapped into the domain, clamped, rounded to the
 * step and mapped back. setLinearDomainValue then refreshes the message and calls applyValue.
 */
package com.jaltevia.customs.fbxmoffler.ui.commons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class CyberSliderWidget extends AbstractSliderButton {
    /**
     * The only step sizes a configured slider uses; nearestAllowedStep maps any requested step
     * onto one of these four.
     */
    private static final double[] ALLOWED_STEPS = {1.0D, 0.1D, 0.01D, 0.001D};

    /**
     * False until configureLinearStepping accepts a range; until then the snapping paths return
     * early and arrow keys go to the base handler.
     */
    private boolean linearSteppingConfigured = false;
    private double linearMin = 0.0D;
    private double linearMax = 1.0D;
    private double linearStep = 0.001D;

    protected CyberSliderWidget(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message, value);
    }

    /**
     * Rejects NaN, infinite, empty or inverted ranges and leaves state unchanged. On success the
     * current value is snapped at once and applyValue runs. Example: min -1, max 1 and requested
     * step 0.05 give step 0.01.
     */
    protected final void configureLinearStepping(double min, double max, double requestedStep) {
        if (!Double.isFinite(min) || !Double.isFinite(max) || max <= min) {
            return;
        }
        this.linearMin = min;
        this.linearMax = max;
        this.linearStep = nearestAllowedStep(requestedStep);
        this.linearSteppingConfigured = true;
        snapLinearFromCurrent(true);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        Minecraft client = Minecraft.getInstance();
        Font textRenderer = client == null ? null : client.font;
        if (textRenderer == null) {
            super.extractWidgetRenderState(context, mouseX, mouseY, delta);
            return;
        }

        // Fraction of the track where domain zero sits, so the fill grows from zero toward the
        // knob; for -1..1 this is 0.5. For a range that excludes zero it falls outside 0..1 and
        // the drawing code clamps it to a track end. Unconfigured sliders fill from the left edge.
        float zeroNormalized = 0.0f;
        if (linearSteppingConfigured) {
            double span = Math.max(1.0E-12D, linearMax - linearMin);
            zeroNormalized = (float) ((0.0D - linearMin) / span);
        }

        CyberUiCommons.drawInlineSlider(
                context,
                textRenderer,
                getX(),
                getY(),
                getWidth(),
                getHeight(),
                getMessage().getString(),
            (float) this.value,
                zeroNormalized,
                isHovered(),
                this.active,
                isFocused()
        );
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        boolean handled = super.mouseDragged(event, deltaX, deltaY);
        if (handled && linearSteppingConfigured) {
            snapLinearFromCurrent(true);
        }
        return handled;
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        super.onRelease(event);
        if (linearSteppingConfigured) {
            snapLinearFromCurrent(true);
        }
    }

    /**
     * Arrow keys move one step in domain units from the current value and consume the event.
     * Example: -1..1, step 0.01 and fraction 0.5 (domain 0) plus Right give domain 0.01, fraction
     * 0.505. Other keys go to the base handler and are snapped afterwards if it handled them.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (linearSteppingConfigured) {
            int dir = keyDirection(event.key());
            if (dir != 0) {
                setLinearDomainValue(linearDomainFromNormalized(this.value) + (double) dir * linearStep, true);
                return true;
            }
        }

        boolean handled = super.keyPressed(event);
        if (handled && linearSteppingConfigured) {
            snapLinearFromCurrent(true);
        }
        return handled;
    }

    protected final int keyDirection(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_DOWN) {
            return -1;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_UP) {
            return 1;
        }
        return 0;
    }

    /**
     * Picks the allowed step closest to the request's magnitude; near ties within 1e-12 go to the
     * smaller step. Zero, NaN or infinite requests fall back to 0.001. Example: 0.05 has distances
     * 0.95, 0.05, 0.04 and 0.049, so 0.01 wins.
     */
    protected final double nearestAllowedStep(double requestedStep) {
        double absRequested = Math.abs(requestedStep);
        if (!Double.isFinite(absRequested) || absRequested <= 0.0D) {
            return 0.001D;
        }

        double best = ALLOWED_STEPS[0];
        double bestDiff = Math.abs(best - absRequested);
        for (int i = 1; i < ALLOWED_STEPS.length; i++) {
            double candidate = ALLOWED_STEPS[i];
            double diff = Math.abs(candidate - absRequested);
            if (diff < bestDiff - 1.0E-12D || (Math.abs(diff - bestDiff) <= 1.0E-12D && candidate < best)) {
                best = candidate;
                bestDiff = diff;
            }
        }
        return best;
    }

    protected final void setLinearDomainValue(double domainValue, boolean invokeApply) {
        if (!linearSteppingConfigured) {
            return;
        }

        // Snapping after the clamp can still round past max when the range is not a whole number
        // of steps. For 0..0.25 with step 0.1, 0.25 snaps to 0.3, fraction 1.2, which the clamp
        // below pulls back to 1.0.
        double clamped = clamp(domainValue, linearMin, linearMax);
        double snapped = snapDomain(clamped);
        double normalized = linearNormalizedFromDomain(snapped);
        if (!Double.isFinite(normalized)) {
            return;
        }

        this.value = clamp(normalized, 0.0D, 1.0D);
        // The message is refreshed even when invokeApply is false, so the label always matches the
        // snapped value.
        updateMessage();
        if (invokeApply) {
            applyValue();
        }
    }

    protected final void snapLinearFromCurrent(boolean invokeApply) {
        if (!linearSteppingConfigured) {
            return;
        }
        setLinearDomainValue(linearDomainFromNormalized(this.value), invokeApply);
    }

    private double linearDomainFromNormalized(double normalized) {
        return linearMin + clamp(normalized, 0.0D, 1.0D) * (linearMax - linearMin);
    }

    private double linearNormalizedFromDomain(double domain) {
        // The 1e-12 floor keeps the division finite as a guard, although configureLinearStepping
        // already requires max greater than min.
        return (domain - linearMin) / Math.max(1.0E-12D, linearMax - linearMin);
    }

    /**
     * Rounds to the nearest whole number of steps counted from linearMin rather than from zero, so
     * the grid is aligned to the minimum.
     */
    private double snapDomain(double domain) {
        double steps = Math.round((domain - linearMin) / linearStep);
        return linearMin + steps * linearStep;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
