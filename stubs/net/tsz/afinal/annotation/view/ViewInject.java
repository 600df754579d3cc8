// Stand-in for the afinal library (net.tsz.afinal.annotation.view.ViewInject): marks a field to be filled
// with the view of the given id (done by the project's BaseActivity, not by this annotation).
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	int id();
}
