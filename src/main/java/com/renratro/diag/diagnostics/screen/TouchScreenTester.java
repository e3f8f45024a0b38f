/*
 * Assembles touch-screen test screens around a grid control layer that TouchScreenLayers builds
 * from a fixed size or a format list. The older factories put a rolling timer layer, the grid and
 * an optional free-hand layer in one list. aggregateLayer forwards every view callback to that
 * list once getView has attached it to a TouchScreenView. The BETA factories instead build an
 * AggregateTouchScreenLayer through AggregateLayerBuilder and pass it, with the grid and the
 * completion callback, to a NewDigitizerTester.
 */
package com.renratro.diag.diagnostics.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.renratro.diag.diagnostics.screen.layers.TouchScreenControlLayer;
import com.renratro.diag.diagnostics.screen.layers.TouchScreenLayer;
import com.renratro.diag.diagnostics.screen.layers.TouchScreenLayers;
import com.renratro.diag.diagnostics.screen.layers.TouchScreenView;
import com.renratro.diag.engine.config.Duration;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class TouchScreenTester {
    /**
     * Fixed at construction in the order timer, grid, then optional free-hand. Callbacks reach the
     * layers in this order, so on the canvas the grid draws over the timer and free-hand strokes
     * draw over the grid.
     */
    private final List<TouchScreenLayer> layers;
    /**
     * TouchScreenView holds a single listener, so this one layer stands in for the whole list and
     * forwards every touch, size and draw call to each layer in turn.
     */
    private final TouchScreenLayer aggregateLayer = new TouchScreenLayer() {
        @Override
        public void onTouchDown(int fingerId, int x, int y) {
            ListUtil.forEach(layers, layer -> layer.onTouchDown(fingerId, x, y));
        }

        @Override
        public void onTouchMove(int fingerId, int x, int y) {
            ListUtil.forEach(layers, layer -> layer.onTouchMove(fingerId, x, y));
        }

        @Override
        public void onTouchUp(int fingerId, int x, int y) {
            ListUtil.forEach(layers, layer -> layer.onTouchUp(fingerId, x, y));
        }

        @Override
        public void onSizeChanged(int w, int h) {
            ListUtil.forEach(layers, layer -> layer.onSizeChanged(w, h));
        }

        @Override
        public void onDraw(Canvas canvas) {
            ListUtil.forEach(layers, layer -> layer.onDraw(canvas));
        }
    };

    /**
     * Only the static factories build instances, so the list always comes from layersWithGrid.
     */
    private TouchScreenTester(List<TouchScreenLayer> layers) {
        this.layers = layers;
    }

    /**
     * Cells are numbered row by row over cols by rows, and fixedGrid throws
     * IllegalArgumentException when either is zero or negative, for example cols 0. The true flag
     * lets a free-hand layer be added when drawingColor is set.
     */
    @Deprecated
    public static TouchScreenTester withFixedGrid(
            int cols,
            int rows,
            TouchScreenColors layerColors,
            Runnable completionDelegate,
            Action1<Runnable> timeoutEventHandler,
            long numSeconds) {
        TouchScreenControlLayer gridLayer = TouchScreenLayers.fixedGrid(cols, rows, layerColors.fillColor,
                layerColors.highlightColor,
                layerColors.edgeColor);
        List<TouchScreenLayer> layers = layersWithGrid(
                gridLayer, layerColors, true, completionDelegate, timeoutEventHandler, numSeconds);
        return new TouchScreenTester(layers);
    }

    /**
     * format holds one string per row, all of one non-empty length, with '1' marking a cell that
     * must be touched; other characters leave gaps that need no touch.
     */
    @Deprecated
    public static TouchScreenTester withCustomGrid(
            List<String> format,
            TouchScreenColors layerColors,
            Runnable completionDelegate,
            Action1<Runnable> timeoutEventHandler,
            long numSeconds) {
        TouchScreenControlLayer gridLayer = TouchScreenLayers.customGrid(format, layerColors.fillColor,
                layerColors.highlightColor,
                layerColors.edgeColor);
        List<TouchScreenLayer> layers = layersWithGrid(
                gridLayer, layerColors, true, completionDelegate, timeoutEventHandler, numSeconds);
        return new TouchScreenTester(layers);
    }

    /**
     * The multi-touch grid gets no highlight paint and false for drawing, so no free-hand layer is
     * added even when drawingColor is set.
     */
    @Deprecated
    public static TouchScreenTester withMultiTouchGrid(
            List<String> format,
            TouchScreenColors layerColors,
            Runnable completionDelegate,
            Action1<Runnable> timeoutEventHandler,
            long numSeconds) {
        TouchScreenControlLayer gridLayer = TouchScreenLayers.multiTouchGrid(format, layerColors.fillColor,
                layerColors.edgeColor);
        List<TouchScreenLayer> layers = layersWithGrid(
                gridLayer, layerColors, false, completionDelegate, timeoutEventHandler, numSeconds);
        return new TouchScreenTester(layers);
    }

    /**
     * Each call makes a new view, but every view it returns shares aggregateLayer and so the same
     * grid, timer and stroke state.
     */
    @Deprecated
    public View getView(Context context) {
        TouchScreenView view = new TouchScreenView(context);
        view.setListener(aggregateLayer);
        return view;
    }

    /**
     * Builds the layer list and replaces the grid's completion callback, so the caller's
     * completionDelegate is reached only through the grid.
     */
    private static List<TouchScreenLayer> layersWithGrid(
            TouchScreenControlLayer baseLayer,
            TouchScreenColors layerColors,
            boolean shouldDrawOnScreen,
            Runnable completionDelegate,
            Action1<Runnable> timeoutEventHandler,
            long numSeconds) {
        List<TouchScreenLayer> layers = new ArrayList<>();

        RollingTimerTouchScreenLayer timerLayer = RollingTimerTouchScreenLayer.create(
                timeoutEventHandler,
                Duration.seconds(numSeconds));

        layers.add(timerLayer);
        layers.add(baseLayer);

        // Both conditions are needed: a null drawingColor skips the stroke layer even on grids
        // that allow drawing.
        if (shouldDrawOnScreen && layerColors.drawingColor != null) {
            layers.add(TouchScreenLayers.freeHand(layerColors.drawingColor));
        }

        // stop timer when we're done
        baseLayer.setCompletionDelegate(() -> {
            // The timer is obliterated before the caller's callback runs, and the grids from
            // TouchScreenLayers call this at most once.
            timerLayer.obliterate();
            completionDelegate.run();
        });
        return layers;
    }

    /**
     * Builds the same fixed grid as withFixedGrid, but the layers come from AggregateLayerBuilder
     * with a free-hand layer and a timeout. The grid goes to NewDigitizerTester both on its own
     * and inside the aggregate, along with the completion callback.
     */
    @Deprecated
    public static ViewBasedTester BETA_forTouchScreenWithFixedGrid(
            int cols,
            int rows,
            TouchScreenColors layerColors,
            Runnable completionDelegate,
            Action1<Runnable> timeoutEventHandler,
            long numSeconds) {
        TouchScreenControlLayer gridLayer = TouchScreenLayers.fixedGrid(cols, rows, layerColors.fillColor,
                layerColors.highlightColor,
                layerColors.edgeColor);

        AggregateTouchScreenLayer layer = AggregateLayerBuilder.usingControlLayer(gridLayer)
                .withFreeHandLayer(layerColors)
                .withTimeout(numSeconds, timeoutEventHandler).build();

        return new NewDigitizerTester(InteractionMode.FINGER, gridLayer, layer, completionDelegate);
    }

    @Deprecated
    public static ViewBasedTester BETA_forTouchScreenWithCustomGrid(
            List<String> format,
            TouchScreenColors layerColors,
            Runnable completionDelegate,
            Action1<Runnable> timeoutEventHandler,
            long numSeconds) {
        TouchScreenControlLayer gridLayer = TouchScreenLayers.customGrid(format, layerColors.fillColor,
                layerColors.highlightColor,
                layerColors.edgeColor);

        AggregateTouchScreenLayer layer = AggregateLayerBuilder.usingControlLayer(gridLayer)
                .withFreeHandLayer(layerColors)
                .withTimeout(numSeconds, timeoutEventHandler).build();

        return new NewDigitizerTester(InteractionMode.FINGER, gridLayer, layer, completionDelegate);
    }

    @Deprecated
    public static ViewBasedTester BETA_forMultiTouchWithCustomGrid(
            List<String> format,
            TouchScreenColors layerColors,
            Runnable completionDelegate,
            Action1<Runnable> timeoutEventHandler,
            long numSeconds) {
        TouchScreenControlLayer gridLayer = TouchScreenLayers.multiTouchGrid(format, layerColors.fillColor,
                layerColors.edgeColor);

        // Unlike the other BETA factories, this one requests no free-hand layer.
        AggregateTouchScreenLayer layer = AggregateLayerBuilder.usingControlLayer(gridLayer)
                .withTimeout(numSeconds, timeoutEventHandler)
                .build();

        return new NewDigitizerTester(InteractionMode.FINGER, gridLayer, layer, completionDelegate);

    }
}
