/*
 * Makes every public instance method of any DataFederatorSourceDefiner implementation, except
 * open, close and isClosed, throw a DefinerClosedException naming the method when the definer is
 * closed.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.DefinerClosedException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class SourceDefinerStateAspect {
    @Pointcut(value = "execution(public !static * com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner+.*(..)) && target(b) && !execution(public void open(..)) && !execution(public void close(..)) && !execution(public boolean isClosed())", argNames = "b")
    void isClosed(DataFederatorSourceDefiner b) {
    }

    ;

    /**
     * isClosed is excluded from the pointcut because this advice calls it, and advising it would
     * recurse.
     */
    @Before(value = "isClosed(b)", argNames = "b")
    public void checkNotClosed(DataFederatorSourceDefiner b, JoinPoint.StaticPart thisJoinPointStaticPart) {
        String operationName = thisJoinPointStaticPart.getSignature().getName();
        if (b.isClosed()) {
            throw  DefinerClosedException.createClosedDefinerException(operationName);
        }
    }

}
