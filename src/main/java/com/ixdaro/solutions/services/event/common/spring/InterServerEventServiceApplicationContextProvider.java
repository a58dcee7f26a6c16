/*
 * Spring component that, through ApplicationContextAware, copies the context it receives into a
 * static field, so objects created outside Spring, such as the Jackson deserializer, can fetch
 * beans; the static getter returns null until a context is set.
 */
package com.ixdaro.solutions.services.event.common.spring;

import lombok.Getter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component(InterServerEventServiceApplicationContextProvider.BEAN_APPLICATION_CONTEXT_PROVIDER)
@NullMarked
public class InterServerEventServiceApplicationContextProvider implements ApplicationContextAware {

  public static final String BEAN_APPLICATION_CONTEXT_PROVIDER =
      "interServerEventServiceApplicationContextProvider";

  @Getter
  private static @Nullable ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(final ApplicationContext applicationContext)
      throws BeansException {
    // The field is static and shared by every instance, so the last context set replaces any
    // earlier one.
    InterServerEventServiceApplicationContextProvider.applicationContext = applicationContext;
  }
}
