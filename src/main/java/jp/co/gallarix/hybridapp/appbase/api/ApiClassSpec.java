/*
 * Describes one API class: its name, the ApiExecutor subclass that runs it, and optional hooks
 * called with the application at creation and termination. Instances are made only through
 * Builder, which takes name and class in its constructor, lets the two hooks be assigned, and
 * copies all four values in build.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public final class ApiClassSpec {
  public final String name;
  public final Class<? extends ApiExecutor> executorClass;
  public final OnApplicationCreate onCreate;
  public final OnApplicationTerminate onTerminate;

  private ApiClassSpec(String name,
                       Class<? extends ApiExecutor> executorClass,
                       OnApplicationCreate onCreate,
                       OnApplicationTerminate onTerminate) {
    this.name = name;
    this.executorClass = executorClass;
    this.onCreate = onCreate;
    this.onTerminate = onTerminate;
  }

  public final static class Builder {
    public final String name;
    public final Class<? extends ApiExecutor> executorClass;
    /**
     * Hooks left unassigned are passed to the spec as null.
     */
    public OnApplicationCreate onCreate;
    public OnApplicationTerminate onTerminate;

    public Builder(String name, Class<? extends ApiExecutor> executorClass) {
      this.name = name;
      this.executorClass = executorClass;
    }
    public ApiClassSpec build() {
      return new ApiClassSpec(name, executorClass, onCreate, onTerminate);
    }
  }

  /**
   * Single-method interfaces, so hooks can be given as lambdas.
   */
  @FunctionalInterface
  public interface OnApplicationCreate {
    void onCreate(BaseApplication application);
  }

  @FunctionalInterface
  public interface OnApplicationTerminate {
    void onTerminate(BaseApplication application);
  }
}
