package com.renratro.diag.engine.util;

import android.os.Build;

import androidx.core.util.Pair;

import java.util.List;

/**
 * A rule matching devices by Android API level, manufacturer, model
 * or build identifier.
 */
public class Rule {
    /**
     * Matches every API level.
     */
    public static Function<Integer, Boolean> any = x -> true;

    private final Function<DeviceSpec, Boolean> predicate;

    @Deprecated
    private Rule(Function<Integer, Boolean> apiMatcher, String manufacturer, String model) {
        // A null manufacturer or model acts as a wildcard; comparisons ignore case.
        predicate = deviceSpec -> apiMatcher.apply(deviceSpec.apiLevel)
                && (manufacturer == null || deviceSpec.manufacturer.equalsIgnoreCase(manufacturer))
                && (model == null || deviceSpec.model.equalsIgnoreCase(model));
    }

    /**
     * match api levels equal to the input and match device model
     */
    @Deprecated
    public Rule(int ruleSDK, String deviceModelCode) {
        this(same(ruleSDK), null, deviceModelCode);
    }

    /**
     * match any api levels and given manufacturer
     */
    @Deprecated
    public Rule(String manufacturer) {
        this(any, manufacturer, null);
    }

    public static Rule model(String model) {
        return model(model, any);
    }

    public static Rule model(String model, Function<Integer, Boolean> apiMatcher) {
        return new Rule(apiMatcher, null, model);
    }

    public static Rule buildNumber(String model, String buildNumber) {
        // Both model and build number must match, ignoring case, at any API level.
        return new Rule(device -> device.model.equalsIgnoreCase(model) && device.buildNumber.equalsIgnoreCase(buildNumber));
    }

    private Rule(Function<DeviceSpec, Boolean> predicate) {
        this.predicate = predicate;
    }

    public static Function<Integer, Boolean> atLeast(int minApiLevel) {
        return x -> x >= minApiLevel;
    }

    public static Function<Integer, Boolean> same(int api) {
        return x -> x == api;
    }

    /**
     * A representation of a device from which rules can be matched
     */
    public static class DeviceSpec {
        public final int apiLevel;
        public final String manufacturer;
        public final String model;
        public final String buildNumber;

        DeviceSpec(int apiLevel, String manufacturer, String model, String buildNumber) {
            this.apiLevel = apiLevel;
            this.manufacturer = manufacturer;
            this.model = model;
            this.buildNumber = buildNumber;
        }

        public static DeviceSpec fromBuild() {
            // Build.DISPLAY serves as the build number.
            return new DeviceSpec(Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, Build.DISPLAY);
        }
    }

    /**
     * Check whether this rule matches the given device.
     *
     * @return true if the rule matched
     */
    public boolean matches(DeviceSpec deviceSpec) {
        return predicate.apply(deviceSpec);
    }

    /**
     * Given a list of Rules and a list of corresponding Behaviors, finds the 
     * first behavior corresponding to the first matching rule, and if there is no match, return defaultBehavior
     * 
     * @param lookupTable - the collections of pairs of rules and behaviors
     * @param deviceSpec - the spec of the current device
     * @param defaultBehavior - the behavior to return if nothing matches
     * @param <A> - the type of behavior being selected between
     */
    public static <A> A behaviorFromListOfRules(List<Pair<Rule, A>> lookupTable, DeviceSpec deviceSpec, A defaultBehavior) {
        for(Pair<Rule,A> ruleBehaviorPair : lookupTable) {
            final Rule rule = ruleBehaviorPair.first;
            final A behavior = ruleBehaviorPair.second;

            // Entries with a null rule or null behavior are skipped, so a null behavior can never
            // be returned except as the default.
            if (rule != null && behavior != null && rule.matches(deviceSpec)) {
                return behavior;
            }
        }

        return defaultBehavior;
    }
}
