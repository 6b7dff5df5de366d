// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.context.impl;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.context.CloseContextException;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.NotYetOpenedException;
import com.renrofen.tan.logger.FormattingLoggerImpl;

/**
 * A context opened and closed through ordered steps.
 * <p>
 * The steps are the {@link Operation}s marked {@link Index} in the subclasses (Context itself
 * excluded), in two forms: a declared member class (any access, static, with a no-arg
 * constructor of any access), instantiated at each {@link #open}; or a declared field (any access)
 * holding an Operation, read at each {@link #open}. All levels of the hierarchy form one sequence:
 * positive indexes ascending, then negative ones ascending (so {@code -1} comes last); equal
 * indexes from different levels run superclass first. {@link #close} runs the exits in exactly the
 * reverse order.
 * <p>
 * {@code open} and {@code close} are serialised on a reentrant lock, which may be shared with
 * child contexts (see {@link #closableLock()}).
 * <p>
 * Subclasses are often outer classes of inner step classes, so this class declares no non-private
 * member whose name client code uses for its own purposes.
 */
public abstract class Context extends FormattingLoggerImpl implements IContext {

    /**
     * Marks a member class or field as a step, and gives its position.
     */
    @Retention(RUNTIME)
    @Target({TYPE, FIELD})
    public @interface Index {
        int value();
    }

    /**
     * One step: {@code init} runs on open, {@code exit} on close (only if {@code init} completed).
     * Both default to doing nothing.
     *
     * @param <C> the context the step works on
     */
    public abstract static class Operation<C> {

        protected Operation() {
        }

        protected void init(C c) throws Exception {
        }

        protected void exit(C c) throws Exception {
        }
    }

    /**
     * A step that runs {@link #run()} on its own thread from open to close.
     * <p>
     * Open: {@code preStart(t)} (name it, set daemon), {@code t.start()}, {@code postStart(t)}.
     * Close: {@link #quit()} turns true, {@code preJoin(t)} (wake the loop up), {@code t.join()},
     * {@code postJoin(t)}. The thread is never interrupted here; do that in {@code preJoin} if
     * needed. The join is skipped when the close runs on the thread itself, and a failing
     * {@code preJoin} does not prevent it.
     */
    public abstract static class ThreadOperation extends Operation<Context> implements Runnable {

        private final Context owner;
        private volatile boolean quitRequested;
        private volatile Thread worker;

        /**
         * Only stores the owner; the thread is made on open.
         */
        protected ThreadOperation(Context owner) {
            this.owner = owner;
        }

        @Override
        public abstract void run();

        /**
         * True once closing has begun; the loop in {@link #run()} should then end.
         */
        protected boolean quit() {
            return quitRequested;
        }

        /**
         * The thread made on open, until {@code postJoin} has returned; {@code null} otherwise.
         */
        protected Thread thread() {
            return worker;
        }

        protected void preStart(Thread thread) throws Exception {
        }

        protected void postStart(Thread thread) throws Exception {
        }

        protected void preJoin(Thread thread) throws Exception {
        }

        protected void postJoin(Thread thread) throws Exception {
        }

        @Override
        protected final void init(Context c) throws Exception {
            quitRequested = false;
            Context named = owner != null ? owner : c;
            Thread t = new Thread(this, named.getClass().getSimpleName() + "." + getClass().getSimpleName());
            worker = t;
            try {
                preStart(t);
            } catch (Exception e) {
                worker = null;
                throw e;
            }
            t.start();
            try {
                postStart(t);
            } catch (Exception e) {
                // the step did not complete, so close will not stop the thread: stop it here
                try {
                    exit(c);
                } catch (Exception x) {
                    e.addSuppressed(x);
                }
                throw e;
            }
        }

        @Override
        protected final void exit(Context c) throws Exception {
            Thread t = worker;
            if (t == null)
                return;
            quitRequested = true;
            Exception failure = null;
            try {
                preJoin(t);
            } catch (Exception e) {
                failure = e;
            }
            if (t != Thread.currentThread())
                awaitEnd(t);
            try {
                postJoin(t);
            } catch (Exception e) {
                if (failure == null)
                    failure = e;
                else
                    failure.addSuppressed(e);
            }
            worker = null;
            if (failure != null)
                throw failure;
        }

        /**
         * Joins {@code t}; an interrupt of the calling thread does not cut the wait short but is
         * restored afterwards.
         */
        private static void awaitEnd(Thread t) {
            boolean interrupted = false;
            while (true) {
                try {
                    t.join();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    private enum Phase { NEW, OPEN, CLOSED }

    /** A step found on open, with what orders it. */
    private record Step(int index, int depth, Operation<Object> op) {
    }

    private static final Comparator<Step> STEP_ORDER = Comparator
            .comparingInt((Step s) -> s.index() < 0 ? 1 : 0)
            .thenComparingInt(Step::index)
            .thenComparingInt(Step::depth);

    private final IClosableLock ctxLock;
    private Phase ctxPhase = Phase.NEW;
    /** The steps whose init completed, in init order. */
    private List<Operation<Object>> ctxDone = new ArrayList<>();

    /**
     * Same as {@code Context(null, null)}.
     */
    protected Context() {
        this(null, null);
    }

    /**
     * @param monitor accepted for compatibility and not used; may be {@code null}
     * @param lock    the lock serialising open and close, e.g. the parent's
     *                {@link #closableLock()}; {@code null} for a lock of its own
     */
    protected Context(IContext.IMonitor monitor, IClosableLock lock) {
        ctxLock = lock != null ? lock : IClosableLock.newReentrant();
    }

    /**
     * Runs every step's init in order. If one throws, the completed steps are exited in reverse
     * (their failures suppressed), the context stays unopened and an {@link OpenContextException}
     * is thrown. The parent is not used.
     *
     * @throws IllegalStateException  if already open
     * @throws AlreadyClosedException if closed (a closed context is not reopened)
     */
    @Override
    public void open(IContext parent) {
        ctxLock.acquire();
        try {
            if (ctxPhase == Phase.OPEN)
                throw new IllegalStateException(getClass().getName() + " is already open");
            if (ctxPhase == Phase.CLOSED)
                throw new AlreadyClosedException(getClass().getName() + " is closed and cannot be reopened");

            List<Operation<Object>> done = new ArrayList<>();
            for (Step step : findSteps()) {
                try {
                    step.op().init(this);
                } catch (Exception e) {
                    OpenContextException failure = new OpenContextException(
                            getClass().getName() + ": step " + step.op().getClass().getSimpleName()
                                    + " (" + step.index() + ") failed to open", e);
                    for (int i = done.size() - 1; i >= 0; i--) {
                        try {
                            done.get(i).exit(this);
                        } catch (Exception x) {
                            failure.addSuppressed(x);
                        }
                    }
                    throw failure;
                }
                done.add(step.op());
            }
            ctxDone = done;
            ctxPhase = Phase.OPEN;
        } finally {
            ctxLock.close();
        }
    }

    /**
     * Runs the exit of every completed step in reverse order, carrying on past failures. The
     * context is closed afterwards even if some failed; then the first failure is thrown as the
     * cause of a {@link CloseContextException}, with the rest suppressed.
     *
     * @throws NotYetOpenedException  if never (successfully) opened
     * @throws AlreadyClosedException if already closed, also when called again during the close
     */
    @Override
    public void close() {
        ctxLock.acquire();
        try {
            if (ctxPhase == Phase.NEW)
                throw new NotYetOpenedException(getClass().getName() + " is not open");
            if (ctxPhase == Phase.CLOSED)
                throw new AlreadyClosedException(getClass().getName() + " is already closed");

            // closed from here on, so a close from within an exit does not rerun the exits
            ctxPhase = Phase.CLOSED;
            List<Operation<Object>> done = ctxDone;
            ctxDone = new ArrayList<>();
            CloseContextException failure = null;
            for (int i = done.size() - 1; i >= 0; i--) {
                try {
                    done.get(i).exit(this);
                } catch (Exception e) {
                    if (failure == null)
                        failure = new CloseContextException(getClass().getName() + ": step "
                                + done.get(i).getClass().getSimpleName() + " failed to close", e);
                    else
                        failure.addSuppressed(e);
                }
            }
            if (failure != null)
                throw failure;
        } finally {
            ctxLock.close();
        }
    }

    /**
     * The lock serialising this context's open and close; never {@code null}. Give it to a child
     * context to serialise both on one lock.
     */
    protected IClosableLock closableLock() {
        return ctxLock;
    }

    /**
     * A list owning its elements' lifecycle: {@code add} opens the element first (this context
     * as parent) and does not add it if that throws {@link OpenContextException};
     * {@code remove}, {@code removeAll} and {@code clear} (in reverse) close what they remove,
     * reporting failures as one {@link CloseContextException} after removing everything asked
     * for. {@code set} is unsupported. Not thread-safe, and not closed with this context.
     */
    protected <T extends IContext> List<T> newList() {
        return new OwningList<>(this);
    }

    /**
     * Opens the elements forward from the iterator's position. If one fails, those opened here
     * are closed again walking backwards (failures suppressed) and an
     * {@link OpenContextException} is thrown. The list is never modified.
     */
    public static void openAll(ListIterator<? extends IContext> it, IContext parent) {
        int opened = 0;
        while (it.hasNext()) {
            IContext e = it.next();
            try {
                e.open(parent);
            } catch (RuntimeException x) {
                OpenContextException failure = new OpenContextException("failed to open " + describe(e), x);
                it.previous(); // back over the element that failed
                for (int i = 0; i < opened; i++) {
                    IContext back = it.previous();
                    try {
                        back.close();
                    } catch (RuntimeException y) {
                        failure.addSuppressed(y);
                    }
                }
                throw failure;
            }
            opened++;
        }
    }

    /**
     * Closes the elements walking backwards from the iterator's position (callers pass
     * {@code list.listIterator(list.size())}), carrying on past failures, which are then thrown
     * as one {@link CloseContextException}. The list is never modified.
     */
    public static void closeAll(ListIterator<? extends IContext> it) {
        CloseContextException failure = null;
        while (it.hasPrevious())
            failure = closeInto(it.previous(), failure);
        if (failure != null)
            throw failure;
    }

    /**
     * Closes {@code e}; a failure starts {@code failure} (as its cause) or is added to it as
     * suppressed. Returns the possibly new aggregate.
     */
    private static CloseContextException closeInto(IContext e, CloseContextException failure) {
        try {
            e.close();
            return failure;
        } catch (RuntimeException x) {
            if (failure == null)
                return new CloseContextException("failed to close " + describe(e), x);
            failure.addSuppressed(x);
            return failure;
        }
    }

    /** The class name; toString of a context may not work in every phase. */
    private static String describe(IContext e) {
        return e == null ? "null" : e.getClass().getName();
    }

    /**
     * Collects the steps of {@code getClass()} and its superclasses up to Context, sorted.
     */
    @SuppressWarnings("unchecked")
    private List<Step> findSteps() {
        List<Class<?>> levels = new ArrayList<>();
        for (Class<?> k = getClass(); k != Context.class; k = k.getSuperclass())
            levels.add(0, k);

        List<Step> steps = new ArrayList<>();
        for (int depth = 0; depth < levels.size(); depth++) {
            Class<?> level = levels.get(depth);
            for (Class<?> member : level.getDeclaredClasses()) {
                Index index = member.getAnnotation(Index.class);
                if (index != null)
                    steps.add(new Step(index.value(), depth, (Operation<Object>) instantiate(member)));
            }
            for (Field field : level.getDeclaredFields()) {
                Index index = field.getAnnotation(Index.class);
                if (index != null)
                    steps.add(new Step(index.value(), depth, (Operation<Object>) read(field)));
            }
        }
        steps.sort(STEP_ORDER);
        return steps;
    }

    private Operation<?> instantiate(Class<?> member) {
        if (!Operation.class.isAssignableFrom(member) || !Modifier.isStatic(member.getModifiers()))
            throw new OpenContextException(getClass().getName() + ": @Index class " + member.getName()
                    + " must be a static Operation", null);
        try {
            Constructor<?> ctor = member.getDeclaredConstructor();
            ctor.setAccessible(true);
            return (Operation<?>) ctor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new OpenContextException(getClass().getName() + ": cannot instantiate " + member.getName(), e);
        }
    }

    private Operation<?> read(Field field) {
        Object value;
        try {
            field.setAccessible(true);
            value = field.get(this);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new OpenContextException(getClass().getName() + ": cannot read " + field.getName(), e);
        }
        if (!(value instanceof Operation))
            throw new OpenContextException(getClass().getName() + ": @Index field " + field.getName()
                    + " does not hold an Operation", null);
        return (Operation<?>) value;
    }

    /**
     * See {@link Context#newList()}.
     */
    private static final class OwningList<T extends IContext> extends AbstractList<T> {

        private final IContext parent;
        private final List<T> items = new ArrayList<>();

        OwningList(IContext parent) {
            this.parent = parent;
        }

        @Override
        public T get(int index) {
            return items.get(index);
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public void add(int index, T e) {
            try {
                e.open(parent);
            } catch (OpenContextException x) {
                throw x;
            } catch (RuntimeException x) {
                throw new OpenContextException("failed to open " + describe(e), x);
            }
            items.add(index, e);
            modCount++;
        }

        @Override
        public T remove(int index) {
            T e = items.remove(index);
            modCount++;
            CloseContextException failure = closeInto(e, null);
            if (failure != null)
                throw failure;
            return e;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            boolean changed = false;
            CloseContextException failure = null;
            for (Iterator<T> it = items.iterator(); it.hasNext();) {
                T e = it.next();
                if (c.contains(e)) {
                    it.remove();
                    modCount++;
                    changed = true;
                    failure = closeInto(e, failure);
                }
            }
            if (failure != null)
                throw failure;
            return changed;
        }

        @Override
        public void clear() {
            CloseContextException failure = null;
            while (!items.isEmpty()) {
                T e = items.remove(items.size() - 1);
                modCount++;
                failure = closeInto(e, failure);
            }
            if (failure != null)
                throw failure;
        }
    }
}
