/*
 * Merges several broadcast-driven state sources into one value. The constructor registers one
 * receiver whose filter holds every contributor's action. Each broadcast goes to all contributors,
 * and then the subclass's update(List) receives their current states in contributor order.
 * Subclasses decide how to fold that list, and unregister removes the receiver, logging instead of
 * failing if it was not registered.
 */
package com.renratro.diag.engine.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.ListUtil;
import com.fullstory.instrumentation.InstrumentInjector;

import java.util.List;

abstract class AggregateContributorFromIntent<State> {
    private final Context context;
    /*package*/ final List<ContributorFromIntent<State>> contributors;
    /**
     * Every contributor sees every broadcast the filter admits, so each one must check the action
     * itself. The aggregate is recomputed only after all contributors have updated, so the
     * subclass sees one consistent snapshot.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ListUtil.forEach(AggregateContributorFromIntent.this.contributors,
                    new Action1<ContributorFromIntent<State>>() {
                        @Override
                        public void execute(ContributorFromIntent<State> stateContributorFromIntent) {
                            stateContributorFromIntent.update(intent);
                        }
                    });

            AggregateContributorFromIntent.this.update();
        }
    };

    /*package*/ AggregateContributorFromIntent(Context context,
                                               List<ContributorFromIntent<State>> intentContributors) {
        this.context = context;
        this.contributors = intentContributors;
        this.startListening();
    }

    protected abstract void update(List<State> states);

    /*package*/ void update() {
        // Produces one state per contributor, in list order; with no contributors the subclass
        // receives an empty list.
        this.update(ListUtil.map(contributors, ContributorFromIntent::getState));
    }

    private static final String TAG = AggregateContributorFromIntent.class.getName();

    /*package*/ void startListening() {
        IntentFilter intentFilter = new IntentFilter();

        ListUtil.forEach(contributors,
                new Action1<ContributorFromIntent<State>>() {
            @Override
            public void execute(ContributorFromIntent<State> stateContributorFromIntent) {
                intentFilter.addAction(stateContributorFromIntent.intentAction());
            }
        });
        // With no contributors the filter has no actions, so the receiver gets no broadcasts.
        context.registerReceiver(receiver, intentFilter);
    }

    /*package*/ void unregister() {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            InstrumentInjector.log_e(TAG, "Cannot unregister unknown receiver");
        }
    }

}
