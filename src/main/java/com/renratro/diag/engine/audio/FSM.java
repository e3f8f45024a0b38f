package com.renratro.diag.engine.audio;

import com.renratro.diag.engine.util.Action1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A Basic Finite State Machine for mapping finite states into events.
 *
 * An FSM can be configured to move to other finite states by constructing potential
 * transitions. When the FSM transitions into a new state, the transitions handler will be called.
 * When the FSM hits an unknown transition, then the errors handler will be called.
 *
 * @param <State> represents a finite state that the FSM can be in at a given time.
 * @param <Event> represents runtime event that FSM transitions into a new state with.
 */
class FSM<State, Event> {

    /**
     * Called after the FSM moved from one state to another.
     */
    interface TransitionHandler<State> {
        /**
         * prev is null when the move came from reset rather than from an event.
         */
        void didTransition(State prev, State now);
    }

    enum Error {
        cannotResetToUnknownState,
        cannotTransitionFromUnknownState,
        unknownTransition,
    }

    /**
     * Key of the transition table: the state being left plus the event dispatched in it.
     */
    private static class Transition<State, Event> {
        final State state;
        final Event event;

        private Transition(State state, Event event) {
            this.state = state;
            this.event = event;
        }

        @Override
        public int hashCode() {
            // Both state and event must be non-null, otherwise hashing throws a
            // NullPointerException.
            return state.hashCode() + event.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Transition))
                return false;

            Transition transition = (Transition) obj;
            // Fields are compared by identity, not equals, so only the same instances match. Enum
            // constants meet this.
            return state == transition.state && event == transition.event;
        }
    }

    final private TransitionHandler<State> transitionHandler;
    final private Action1<Error> errorHandler;
    private State state = null;
    /**
     * States become known only through transition(). reset rejects any other state.
     */
    final private Set<State> states = new HashSet<>();
    final private Map<Transition<State, Event>, State> transitions = new HashMap<>();

    /**
     * Constructs an FSM, that, for running, will use the provided handlers.
     */
    FSM(TransitionHandler<State> transitionHandler,
        Action1<Error> errorHandler) {
        this.transitionHandler = transitionHandler;
        this.errorHandler = errorHandler;
    }

    /** When event is dispatched while in from, move to state to. */
    void transition(State from, State to, Event event) {
        states.add(from);
        states.add(to);
        Transition<State, Event> key = new Transition<>(from, event);
        // Registering the same from-state and event again replaces the earlier target.
        transitions.put(key, to);
    }

    /** Moves to the given state manually. */
    void reset(final State to) {
        if (states.contains(to)) {
            state = to;
            // The handler runs even when the machine is already in the target state.
            transitionHandler.didTransition(null, to);
        } else {
            errorHandler.execute(Error.cannotResetToUnknownState);
        }
    }

    /** Dispatches the given event. */
    void event(final Event e) {
        // Dispatching an event before any successful reset reports an error and leaves the state
        // null.
        if (state == null) {
            errorHandler.execute(Error.cannotTransitionFromUnknownState);
            return;
        }

        Transition<State, Event> key = new Transition<>(state, e);
        State to = transitions.get(key);
        if (to == null) {
            // An unknown pair leaves the current state unchanged.
            errorHandler.execute(Error.unknownTransition);
        } else {
            State from = state;
            // The state is updated before the handler runs, so the handler sees the new state and
            // can dispatch further events from it.
            state = to;
            transitionHandler.didTransition(from, to);
        }
    }
}
