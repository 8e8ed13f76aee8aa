/*
 * Wraps methods annotated with TraceInfo, TraceMethod or TraceService in around advice that
 * reports each call to a tracer. infoHold times the call and, when the cost reaches the
 * annotation's threshold, records it on the server or client tracer. methodHold (client tracer)
 * and serviceHold (server tracer) register the call's name and type before it runs, mark it on
 * exception, and flush afterwards. Two shared helpers read the method name and the annotation from
 * the join point's MethodSignature, and each advice fetches its tracer through getInstance on
 * every call.
 */
package com.meituan.mtrace.aop;

import com.meituan.mtrace.ClientTracer;
import com.meituan.mtrace.ITracer;
import com.meituan.mtrace.ServerTracer;
import com.meituan.mtrace.Tracer;
import com.meituan.mtrace.annotation.TraceInfo;
import com.meituan.mtrace.annotation.TraceMethod;
import com.meituan.mtrace.annotation.TraceService;

import java.lang.annotation.Annotation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trace Aspect
 */
@Aspect
public class TraceAspect {

    private static Logger logger = LoggerFactory.getLogger(TraceAspect.class);

    /**
     * Adding execution(* *(..)) limits the match to method execution join points, so an annotated
     * method is not also advised at each call site.
     */
    @Pointcut("@annotation(com.meituan.mtrace.annotation.TraceInfo) && execution(* *(..))")
    public void infoPointcut() { }

    @Pointcut("@annotation(com.meituan.mtrace.annotation.TraceMethod) && execution(* *(..))")
    public void methodPointcut() { }

    @Pointcut("@annotation(com.meituan.mtrace.annotation.TraceService) && execution(* *(..))")
    public void servicePointcut() { }

    @Around("infoPointcut()")
    public Object infoHold(ProceedingJoinPoint joinPoint) throws Throwable {
        String methodName = getMethodName(joinPoint);
        // The pointcut only matches methods that carry TraceInfo, so the lookup finds it here.
        TraceInfo traceInfo = getMethodAnnotation(joinPoint, TraceInfo.class);
        boolean isIndex = traceInfo.isIndex();
        long threshold = traceInfo.threshold();

        // type 1 marks the server side
        ITracer tracer;
        if (traceInfo.type() == 1) {
            tracer = ServerTracer.getInstance();
        } else {
            tracer = ClientTracer.getInstance();
        }

        // The cost is computed in finally, so it covers both a normal return and a thrown
        // exception.
        long beginTime = System.currentTimeMillis();
        try {
            return joinPoint.proceed();
        } catch (Exception e) {
            tracer.info("Exception", e.toString(),
                    System.currentTimeMillis());
            tracer.setForce(true);
            throw e;
        } finally {
            long cost = System.currentTimeMillis() - beginTime;
            // For example, with threshold 100 a call that takes 120 ms is forced and recorded as
            // "M:OrderService.create" with value "120" at beginTime; a threshold of 0 records
            // every call.
            if (cost >= threshold) {
                tracer.setForce(true);
                if (isIndex) {
                    tracer.addAnnotation("M:" + methodName, Long.toString(cost),
                            beginTime);
                } else {
                    tracer.info("M:" + methodName, Long.toString(cost),
                            beginTime);
                }
            }
        }
    }

    @Around("methodPointcut()")
    public Object methodHold(ProceedingJoinPoint joinPoint) throws Throwable {
        TraceMethod traceMethod = getMethodAnnotation(joinPoint, TraceMethod.class);
        String name = traceMethod.name();
        // An empty name falls back to the simple class name and method name, such as
        // "OrderService.create".
        if (name.isEmpty()) {
            name = getMethodName(joinPoint);
        }
        String type = traceMethod.type();

        // The name and type are set before proceed, so they are in place while the target runs.
        ITracer clientTracer = ClientTracer.getInstance();
        clientTracer.record(name);
        clientTracer.setInfraName(type);

        try {
            return joinPoint.proceed();
        } catch (Exception e) {
            clientTracer.setForce(true);
            clientTracer.setStatus(Tracer.STATUS.EXCEPTION);
            throw e;
        } finally {
            // flush runs on both success and failure, after the catch has set the exception
            // status.
            clientTracer.flush();
        }
    }

    @Around("servicePointcut()")
    public Object serviceHold(ProceedingJoinPoint joinPoint) throws Throwable {
        TraceService traceService = getMethodAnnotation(joinPoint, TraceService.class);
        String name = traceService.name();
        if (name.isEmpty()) {
            name = getMethodName(joinPoint);
        }
        String type = traceService.type();

        ITracer serverTracer = ServerTracer.getInstance();
        serverTracer.record(name);
        serverTracer.setInfraName(type);

        try {
            return joinPoint.proceed();
        } catch (Exception e) {
            serverTracer.setForce(true);
            serverTracer.setStatus(Tracer.STATUS.EXCEPTION);
            throw e;
        } finally {
            serverTracer.flush();
        }
    }

    private String getMethodName(ProceedingJoinPoint joinPoint) {
        // The cast holds because the pointcuts only match method executions; an anonymous class
        // has an empty simple name, giving ".method".
        MethodSignature methodSignature = (MethodSignature)joinPoint.getSignature();
        StringBuilder builder = new StringBuilder();
        builder.append(methodSignature.getMethod().getDeclaringClass().getSimpleName());
        builder.append(".").append(methodSignature.getName());
        return builder.toString();
    }

    private <X extends Annotation> X getMethodAnnotation(ProceedingJoinPoint joinPoint
            , Class<X> annotationClass) {
        MethodSignature methodSignature = (MethodSignature)joinPoint.getSignature();
        // Returns null when the annotation is absent.
        return methodSignature.getMethod().getAnnotation(annotationClass);
    }

}
