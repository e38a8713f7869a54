package apex.jorje.semantic.ast.context;

import apex.common.collect.MoreIterables;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.Emit;

import com.google.common.collect.Queues;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

/**
 * Stack-like data structure for data that is required by try/catch/finally blocks. Since these blocks can nest, having this
 * stack-like structure is very useful.
 */
public class TryCatchFinallyStack {
    private final Emitter emitter;
    private final Deque<TryCatchFinallyContext> stack;

    TryCatchFinallyStack(Emitter emitter) {
        this.emitter = emitter;
        this.stack = Queues.newArrayDeque();
    }

    /**
     * Emits a jump into every finally block on the stack.
     */
    public void emitFinallyJumps() {
        // The deque iterates from the most recently pushed context outward, so inner finally
        // blocks are entered before outer ones.
        stack.stream()
                .filter(tryCatchFinally -> tryCatchFinally.hasFinally)
                .forEach(tryCatchFinally -> emitter.emitJump(
                        Locations.NONE,
                        Opcodes.JSR,
                        tryCatchFinally.finallyBlock.start));
    }

    /**
     * When one issues a return, continue, or break statement, we have to emit any finally blocks that are currently in scope.
     *
     * @param tryStackSize The current size of the try-catch-finally stack. Only finally blocks closer to the top of the stack
     *                     are actually relevant. This argument tells us where to stop emitting finally blocks.
     */
    void emitFinallyJumps(int tryStackSize) {
        TryCatchFinallyContext tryCatchFinally;
        Iterator<TryCatchFinallyContext> iter = stack.iterator();
        // Walks from the innermost context and stops once only tryStackSize contexts remain, e.g.
        // size 3 and tryStackSize 1 visits the two innermost contexts.
        for (
                int i = stack.size();
                i > tryStackSize && iter.hasNext();
                i--) {
            tryCatchFinally = iter.next();
            if (tryCatchFinally.hasFinally) {
                emitter.emitJump(
                        Locations.NONE,
                        Opcodes.JSR,
                        tryCatchFinally.finallyBlock.start);
            }
        }
    }

    /**
     * Reserves space on the try/catch/finally stack for try/catch/finally blocks.
     */
    public TryCatchFinallyContext push(Emit finallyEmit) {
        TryCatchFinallyContext tryCatchFinally = new TryCatchFinallyContext(finallyEmit);
        stack.push(tryCatchFinally);
        return tryCatchFinally;
    }

    public void startTryBlock() {
        TryCatchFinallyContext context = stack.peek();
        startBlock(context.tryBlock);
    }

    public void startCatchBlock() {
        Block block = new Block();
        startBlock(block);
    }

    /**
     * Only one block may be open per context at a time; the assertion rejects nesting a try or
     * catch block inside another of the same context.
     */
    private void startBlock(Block block) {
        TryCatchFinallyContext context = stack.peek();
        assert context.currentBlocks.isEmpty();
        context.currentBlocks.push(block);

        emitter.emit(block.start);
    }

    /**
     * Every block that ends in a context with a finally is recorded so pop can register its range
     * with the exception handler, and falls into the finally subroutine through JSR on normal
     * completion.
     */
    public Block endBlock() {
        TryCatchFinallyContext context = stack.peek();
        Block block = context.currentBlocks.pop();
        assert context.currentBlocks.isEmpty();
        emitter.emit(block.end);

        if (context.hasFinally) {
            context.finallyBlocks.add(block);
            emitter.emitJump(
                    Locations.NONE,
                    Opcodes.JSR,
                    context.finallyBlock.start);
        }
        return block;
    }

    /**
     * Finalizes an overall try/catch/finally block.
     */
    public void pop(Emit exceptionEmit) {
        // The context is removed before any early return, so a context without a finally is still
        // popped.
        TryCatchFinallyContext context = stack.pop();
        MethodStack.MethodContext method = emitter.getMethodStack().peek();

        if (!context.hasFinally) {
            // we don't have to emit a finally block
            return;
        }

        // jump over the finally code to the next piece of bytecode
        emitter.emitJump(
                Locations.NONE,
                Opcodes.GOTO,
                context.finallyBlock.end);

        // start the explicit finally block. this will include both the explicit part of the finally block (just the statements
        // that the user wrote) and the implicit part (the standard model for writing a finally block in Java bytecode).
        // thankfully, the explicit part comes first so we can start with it.
        emitter.emit(context.finallyBlock.start);
        // Both slots are taken freshly here and released at the end, so nested finally blocks get
        // their own return address and exception slots.
        method.getLocalVariables().clean();
        int returnAddressIndex = method.getLocalVariables().add();
        int exceptionVarIndex = method.getLocalVariables().add();

        // the explicit part of the finally block is the following:
        // - save the return address
        // - run the finally code (so that means we actually emit the explicit part of the finally block, the code that the
        //   user wrote)
        // - return to the saved return address
        emitter.emitVar(Locations.NONE, Opcodes.ASTORE, returnAddressIndex);
        context.finallyEmit.emit(emitter);
        emitter.emitVar(Locations.NONE, Opcodes.RET, returnAddressIndex);

        // the implicit part of the finally block starts here, execute for any exceptions we may encounter. the implicit
        // code is basically:
        // - save the exception
        // - run the finally code
        // - load the exception back onto the stack and rethrow it
        Label start = new Label();
        // This label marks the handler entry that every recorded block range points to, so it must
        // be emitted before the exception is stored.
        emitter.emit(start);
        exceptionEmit.emit(emitter);
        emitter.emitVar(Locations.NONE, Opcodes.ASTORE, exceptionVarIndex);
        emitter.emitJump(
                Locations.NONE,
                Opcodes.JSR,
                context.finallyBlock.start);
        // The saved exception is rethrown after the subroutine returns, so the finally code runs
        // on the exceptional path too.
        emitter.emitVar(Locations.NONE, Opcodes.ALOAD, exceptionVarIndex);
        emitter.emit(Locations.NONE, Opcodes.ATHROW);

        for (Block block : context.finallyBlocks) {
            emitter.emitFinallyBlock(
                    block.start,
                    block.end,
                    start);
        }
        // The end label is the target of the GOTO emitted above, letting normal flow skip both
        // parts of the finally code.
        emitter.emit(context.finallyBlock.end);

        // issue an instruction after the end label of the finally block
        emitter.emit(Locations.NONE, Opcodes.NOP);

        // Slots are released only after all code using them is emitted.
        method.getLocalVariables().clear(returnAddressIndex);
        method.getLocalVariables().clear(exceptionVarIndex);
    }

    public int size() {
        return stack.size();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public TryCatchFinallyContext peek() {
        return stack.peek();
    }

    public boolean hasFinally() {
        // True when any context on the stack, not only the top one, has a finally.
        return MoreIterables.ensureAny(stack, input -> input.hasFinally);
    }

    public void clear() {
        stack.clear();
    }

    public static class TryCatchFinallyContext {
        private final Label exit;
        private final Label tryStartForCatch;
        private final Block tryBlock;
        private final boolean hasFinally;
        private final List<Block> finallyBlocks;
        private final Deque<Block> currentBlocks;
        private final Block finallyBlock;
        private final Emit finallyEmit;

        TryCatchFinallyContext(Emit finallyEmit) {
            this.finallyEmit = finallyEmit;
            // A finally is recognised only by identity with Emit.NOOP; any other Emit value counts
            // as a finally, even one that emits nothing.
            hasFinally = finallyEmit != Emit.NOOP;
            finallyBlocks = new ArrayList<>();
            currentBlocks = Queues.newArrayDeque();

            exit = new Label();
            tryStartForCatch = new Label();
            tryBlock = new Block();
            finallyBlock = new Block();
        }

        public Label getExit() {
            return exit;
        }

        public Label getTryStartForCatch() {
            return tryStartForCatch;
        }

        public Block getTryBlock() {
            return tryBlock;
        }
    }

    public static class Block {
        private final Label start;
        private final Label end;

        Block() {
            start = new Label();
            end = new Label();
        }

        public Label getStart() {
            return start;
        }

        public Label getEnd() {
            return end;
        }
    }
}
