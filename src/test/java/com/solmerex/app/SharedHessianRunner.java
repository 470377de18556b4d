/*
 * Used by every Robolectric test here; it changes only the class loader setup and keeps the rest
 * of RobolectricTestRunner's behaviour.
 */
package com.solmerex.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but its sandbox takes Hessian from the JVM's class path instead of loading
 * a second copy: Hessian reads its serializers through every class loader up to the JVM's own, and
 * with two copies it refuses them ("... does not implement com.caucho.hessian.io.Serializer").
 */
public class SharedHessianRunner extends RobolectricTestRunner {

	public SharedHessianRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * Starts from Robolectric's own configuration and adds the exclusions to it, so its other
	 * rules are kept.
	 */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// one of its classes as well: Robolectric tells its sandboxes apart by classes, not packages
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.caucho.").doNotAcquireClass("com.caucho.hessian.io.Serializer").build();
	}
}
