/*
 * Guards public instance methods of DFSourceDefinitionUpdater implementations with before-advice
 * that throws OperationNotAllowedException. One advice refuses any call other than the two
 * initialize methods while the source definer is still null, so initialization must come first.
 * The other refuses getPropertiesToConfigure, setProperties and exportDefinition when the definer
 * is a CSBasedSourceDefiner.
 */
package com.torvevia.datafederator.sourcedefiner.updater.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.definers.csbased.CSBasedSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.updater.DFSourceDefinitionUpdater;
import com.torvevia.datafederator.sourcedefiner.updater.OperationNotAllowedException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * This aspect controls that some operations of the DFSourceDefinitionUpdater
 * implementation are only invoked if :
 * <ul>
 * <li>the source definer has already been initialized
 * <li>the definer has not been imported from a CS connection
 * </ul>
 */
@Aspect
public class DFSourceDefinitionUpdaterAspect {

    /**
     * Matches every public non-static method on any DFSourceDefinitionUpdater subtype except the
     * two initialize methods, and binds the target object as updater.
     */
    @Pointcut(value = "execution(public !static * com.torvevia.datafederator.sourcedefiner.updater.DFSourceDefinitionUpdater+.*(..)) "
            + "&& target(updater) && !execution(public void initializeFromDFNativeDefinition(..)) "
            + "&& !execution(public void initializeFromCSDefinition(..))", argNames = "updater")
    void isNotImported(DFSourceDefinitionUpdater updater) {
    }

    @Before(value = "isNotImported(updater)", argNames = "updater")
    public void checkNotImported(DFSourceDefinitionUpdater updater, JoinPoint.StaticPart thisJoinPointStaticPart) {
        // Only the method name is read, for the exception message.
        String operationName = thisJoinPointStaticPart.getSignature().getName();

        // Another updater implementation would fail this cast with ClassCastException.
        DFSourceDefinitionUpdaterImpl impl = (DFSourceDefinitionUpdaterImpl)updater;
        // A null definer means no initialize method has completed, so the call is refused before
        // its body runs.
        if (impl.getSourceDefiner() == null) {
            throw OperationNotAllowedException.createSourceDefinitionNotImportedYet(operationName);
        }
    }

    /**
     * Narrows to every overload of the three named methods.
     */
    @Pointcut(value = "execution(public !static * com.torvevia.datafederator.sourcedefiner.updater.DFSourceDefinitionUpdater+.*(..)) "
            + "&& target(updater) && (execution(public !static * com.torvevia.datafederator.sourcedefiner.updater.DFSourceDefinitionUpdater+.getPropertiesToConfigure(..)) "
            + "|| execution(public !static * com.torvevia.datafederator.sourcedefiner.updater.DFSourceDefinitionUpdater+.setProperties(..)) "
            + "|| execution(public !static * com.torvevia.datafederator.sourcedefiner.updater.DFSourceDefinitionUpdater+.exportDefinition(..)))", argNames = "updater")
    void isCSConnection(DFSourceDefinitionUpdater updater) {
    }

    @Before(value = "isCSConnection(updater)", argNames = "updater")
    public void checkCSConnection(DFSourceDefinitionUpdater updater, JoinPoint.StaticPart thisJoinPointStaticPart) {
        String operationName = thisJoinPointStaticPart.getSignature().getName();
        DFSourceDefinitionUpdaterImpl impl = (DFSourceDefinitionUpdaterImpl)updater;
        DataFederatorSourceDefiner definer = impl.getSourceDefiner();
        // A null definer passes here and is left to checkNotImported.
        if (definer != null) {
            // initializeFromCSDefinition creates a CSBasedSourceDefiner, so these three operations
            // are refused for such updaters.
            if (definer instanceof CSBasedSourceDefiner) {
                throw OperationNotAllowedException.createSourceDefinitionNotImportedYet(operationName);
            }
        }
    }
}
