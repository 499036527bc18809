package diwali.video.maker.Custom;

/**
 * Common base of the editor's feature panels (TimelineController, MotionToggleView). Each panel
 * inflates and drives its own views, so the base holds nothing.
 */
public abstract class ToggleFeature {
}
