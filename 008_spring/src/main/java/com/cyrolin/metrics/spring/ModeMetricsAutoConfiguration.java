/*
 * Builds one ModeMetrics from the bound properties and, in servlet web apps, wires a filter
 * registration, an MVC interceptor and an exception resolver around that same instance. Options
 * come from properties.toOptions() and pass through each customizer bean before the client is
 * constructed. The interceptor and resolver find the per-request state only through
 * ModeMetricsFilter.context(request), so they depend on the registered filter having run first for
 * that request.
 */
package com.cyrolin.metrics.spring;

import com.cyrolin.metrics.Contract;
import com.cyrolin.metrics.ModeMetrics;
import com.cyrolin.metrics.Options;
import com.cyrolin.metrics.RequestContext;
import com.cyrolin.metrics.servlet.ModeMetricsFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Spring Boot auto-configuration.
 *
 * <p>Configures Mode Metrics from {@code mode.metrics.*}, registers a single
 * servlet filter that reports Spring route templates, an MVC interceptor that
 * resolves the distinct id through an optional
 * {@link ModeMetricsRequestIdentifier} bean, and an exception resolver added
 * at the front of the handler-exception resolvers. Use
 * {@link ModeMetricsCustomizer} beans for dynamic adjustments.</p>
 */
@AutoConfiguration
@ConditionalOnClass(ModeMetrics.class)
@EnableConfigurationProperties(ModeMetricsProperties.class)
public class ModeMetricsAutoConfiguration {

  /**
   * "close" is called when the context shuts down; if the application defines its own ModeMetrics
   * bean, this method is skipped and the customizers are not applied here.
   */
  @Bean(destroyMethod = "close")
  @ConditionalOnMissingBean
  public ModeMetrics modeMetrics(ModeMetricsProperties properties,
      ObjectProvider<ModeMetricsCustomizer> customizers) {
    Options options = properties.toOptions();
    // Customizers run in @Order/Ordered sequence on the same Options object, so a later one sees
    // and can override an earlier one's edits.
    customizers.orderedStream().forEach(customizer -> {
      try {
        customizer.customize(options);
      } catch (RuntimeException ignored) {
        // A throwing customizer is skipped without undoing any changes it made before throwing;
        // the debug flag is read as earlier customizers left it.
        if (options.debug) System.err.println("Mode Metrics customizer failed.");
      }
    });
    return new ModeMetrics(options);
  }

  @Bean
  @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
  @ConditionalOnMissingBean(name = "modeMetricsFilter")
  public FilterRegistrationBean<ModeMetricsOncePerRequestFilter> modeMetricsFilter(
      ModeMetrics metrics, ObjectProvider<ModeMetricsRequestIdentifier> identifiers) {
    FilterRegistrationBean<ModeMetricsOncePerRequestFilter> registration = new FilterRegistrationBean<>();
    // getIfAvailable yields null when no identifier bean exists, and the filter is then built
    // without one.
    registration.setFilter(new ModeMetricsOncePerRequestFilter(metrics,
        identifiers.getIfAvailable()));
    registration.setName("modeMetrics");
    // Runs early in the filter chain so it wraps filters registered at later orders.
    registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 20);
    registration.setAsyncSupported(true);
    // Including ASYNC, together with shouldNotFilterAsyncDispatch returning false, lets the filter
    // run again when async processing resumes.
    registration.setDispatcherTypes(DispatcherType.REQUEST, DispatcherType.ASYNC);
    return registration;
  }

  @Bean
  @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
  public WebMvcConfigurer modeMetricsExceptionHandling(ModeMetrics metrics,
      ObjectProvider<ModeMetricsRequestIdentifier> identifiers) {
    return new WebMvcConfigurer() {
      @Override
      public void addInterceptors(InterceptorRegistry registry) {
        // Without an identifier bean no interceptor is added.
        ModeMetricsRequestIdentifier identifier = identifiers.getIfAvailable();
        if (identifier == null) return;
        registry.addInterceptor(new HandlerInterceptor() {
          @Override
          public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
              Object handler) {
            RequestContext context = ModeMetricsFilter.context(request);
            // Runs after handler mapping, so it only fills an id still missing and never
            // overwrites one already set.
            if (context != null && context.distinctId == null) {
              try {
                String id = identifier.identify(request);
                // Ids rejected by Contract.validId are dropped and the request stays anonymous.
                if (Contract.validId(id)) context.distinctId = id;
              } catch (RuntimeException ignored) {
                // Optional identifiers must never affect the application request.
              }
            }
            // Always continues, so identification can never stop a request.
            return true;
          }
        });
      }

      @Override
      public void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
        // Index 0 lets this resolver see every handler exception before the default resolvers; it
        // returns null, so resolution continues down the list.
        resolvers.add(0, new ModeMetricsExceptionResolver(metrics));
      }
    };
  }
}
