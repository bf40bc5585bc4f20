package valrara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldDesc {
	
	static enum When{
		ALWAYS,
		NOT_NULL,
		NEVER;
	}
	static enum Index{
		YES,
		DEFAULT,
		NO,
		UNIQUE;
		
		/**
		 * An explicit NO wins over sort, Join and Rule; under DEFAULT, a nonzero sort, a Join or
		 * any Rule makes the field indexed.
		 */
		static boolean isIndexed(Field field) {
			FieldDesc fd = field.getAnnotation(FieldDesc.class);
			if(fd!=null) {
				if(YES.equals(fd.index()) || UNIQUE.equals(fd.index())) 
					return true;
				if(NO.equals(fd.index())) 
					return false;
				if(fd.sort()!=0)
					return true;
			}
			if(field.getAnnotation(Join.class)!=null)
				return true; //joined fields are indexed
			
			if(field.getAnnotationsByType(Rule.class).length>0) 
				return true; //fields with rules are indexed
			return false;
		}
	}

	// UNIQUE also counts as indexed in isIndexed.
	Index index() default Index.DEFAULT;
	/**
	 * When the field is taken into an update.
	 */
	When update() default When.NOT_NULL;
	/**
	 * The sort number in a document. unsorted if 0.
	 */
	int sort() default 0;
	
}
