package com.ixdaro.limits.core.shared.services;

import lombok.Getter;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Simple {@link ApplicationContextAware component} that caches the application context.
 */
@Component(LimitsApplicationContextProvider.BEAN_APPLICATION_CONTEXT_PROVIDER)
public class LimitsApplicationContextProvider implements ApplicationContextAware {

	/**
	 * Bean name for the context provider.
	 */
	public static final String BEAN_APPLICATION_CONTEXT_PROVIDER = "limitsApplicationContextProvider";

	/**
	 * The cached context.
	 */
	@Getter
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
		// Spring calls this on the instance, but the field is static. The static getter returns
		// null until this bean has been created, and the last context set wins.
		LimitsApplicationContextProvider.applicationContext = applicationContext;
	}
}
