/*
 * Holds one immutable verdict from filter evaluation: the decision, a reason string, the chosen
 * distance and the metrics it was judged on. Each of the three static factories copies raw
 * distance, net distance, anomaly flag and both accuracies out of an EvaluationRequest. The
 * factories differ only in the decision, the location and the selected distance they set.
 */
package com.dorbefen.locationmanager.coroutines;

import android.location.Location;

public final class FilterResult {
    public enum Decision { ACCEPTED, ADJUSTED, REJECTED;

        public static Decision[] allDecisions() {
            return new Decision[] { ACCEPTED, ADJUSTED, REJECTED };
        }

    }
    public final Decision decision;
    public final String reason;
    public final Location location;
    /**
     * Distance the filter settled on; the factories fill raw and effective from the request's
     * distance and netDistance, not from the filter's intermediate values.
     */
    public final double selected;
    public final double raw;
    public final double effective;
    public final boolean anomaly;
    public final float accuracyCurrent;
    public final float accuracyPrevious;

    public FilterResult(Decision decision, String reason, Location location, double selected, double raw, double effective, boolean anomaly, float accuracyCurrent, float accuracyPrevious) {
        this.decision = decision;
        this.reason = reason;
        this.location = location;
        this.selected = selected;
        this.raw = raw;
        this.effective = effective;
        this.anomaly = anomaly;
        this.accuracyCurrent = accuracyCurrent;
        this.accuracyPrevious = accuracyPrevious;
    }

    /**
     * Reads distance, netDistance, anomaly, accuracy and previousAccuracy from the request, so the
     * request must be non-null.
     */
    public static FilterResult accepted(Location location, String reason, double selected, EvaluationRequest evaluationRequest) {
        return new FilterResult(
                Decision.ACCEPTED,
                reason,
                location,
                selected,
                evaluationRequest.distance,
                evaluationRequest.netDistance,
                evaluationRequest.anomaly,
                evaluationRequest.accuracy,
                evaluationRequest.previousAccuracy
        );
    }

    public static FilterResult adjusted(Location location, String reason, double selected, EvaluationRequest evaluationRequest) {
        return new FilterResult(
                Decision.ADJUSTED,
                reason,
                location,
                selected,
                evaluationRequest.distance,
                evaluationRequest.netDistance,
                evaluationRequest.anomaly,
                evaluationRequest.accuracy,
                evaluationRequest.previousAccuracy
        );
    }

    @Override
    public String toString() {
        // Labels the output LocationFilterResult and leaves out the location.
        return "LocationFilterResult{" +
                "decision=" + this.decision +
                ", reason='" + this.reason + '\'' +
                ", selected=" + this.selected +
                ", raw=" + this.raw +
                ", effective=" + this.effective +
                ", anomaly=" + this.anomaly +
                ", acc(cur)=" + this.accuracyCurrent +
                ", acc(prev)=" + this.accuracyPrevious +
                '}';
    }

    /**
     * A rejected result has no location and a selected distance of 0.0, so callers must check the
     * decision before using the location.
     */
    public static FilterResult rejected(String reason, EvaluationRequest evaluationRequest) {
        return new FilterResult(
                Decision.REJECTED,
                reason,
                null,
                0.0,
                evaluationRequest.distance,
                evaluationRequest.netDistance,
                evaluationRequest.anomaly,
                evaluationRequest.accuracy,
                evaluationRequest.previousAccuracy
        );
    }
}
