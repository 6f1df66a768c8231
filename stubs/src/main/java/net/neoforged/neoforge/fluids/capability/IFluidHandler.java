// Stand-in for NeoForge's fluid handler capability: fill and drain, simulated or executed.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

    }

    /** Returns the amount accepted. */
    int fill(FluidStack resource, FluidAction action);

    /** Returns what was (or would be) taken out. */
    FluidStack drain(int maxDrain, FluidAction action);
}
