package pl.nortenex.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

import java.util.List;

/**
 * Behavior for a FloatingActionMenu child. onNestedScroll casts the child without checking its
 * type, so any other view type throws ClassCastException.
 */
public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior {
	private float      lastTranslation;

	public FloatingActionMenuBehavior( Context context, AttributeSet attrs ) {
		super();
	}

	@Override
	public void onNestedScroll( CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed ) {
		super.onNestedScroll( coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed );
		FloatingActionMenu menu = (FloatingActionMenu)child;
		// Only the sign of dyConsumed matters, and a scroll with zero vertical consumption changes
		// nothing. Each branch runs only when menu.isMenuButtonHidden() is in the opposite state.
		if ( dyConsumed > 0 && !menu.isMenuButtonHidden() ) {
			menu.hideMenuButton( true );
		} else if ( dyConsumed < 0 && menu.isMenuButtonHidden() ) {
			menu.showMenuButton( true );
		}
	}

	@Override
	public boolean onStartNestedScroll( CoordinatorLayout parent, View child, View directTargetChild, View target, int nestedScrollAxes ) {
		// Accepts any purely vertical nested scroll and leaves every other axis to the superclass.
		return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll( parent, child, directTargetChild, target, nestedScrollAxes );
	}

	@Override
	public boolean layoutDependsOn( CoordinatorLayout parent, View child, View dependency ) {
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	@Override
	public boolean onDependentViewChanged( CoordinatorLayout parent, View child, View dependency ) {
		if ( !( child instanceof FloatingActionMenu ) || !( dependency instanceof Snackbar.SnackbarLayout ) ) {
			return false;
		}
		updateTranslation( parent, child, dependency );
		return false;
	}

	// Smallest offset over all snackbars that overlap the child
	private float getDependencyOffset( CoordinatorLayout parent, View child ) {
		// Starting at 0 and taking the minimum means the result is never positive, and it stays 0
		// when no view matches. For example, a view whose translation Y is 0 and whose height is 48
		// gives -48.
		float dependencyTranslationY = 0.0f;
		List<View> dependencies = parent.getDependencies( child );
		int i = 0;
		int count = dependencies.size();
		while ( i < count ) {
			View view = dependencies.get( i );
			if ( ( view instanceof Snackbar.SnackbarLayout ) && parent.doViewsOverlap( child, view ) ) {
				dependencyTranslationY = Math.min( dependencyTranslationY, ViewCompat.getTranslationY( view ) - view.getHeight() );
			}
			i++;
		}
		return dependencyTranslationY;
	}

	private void updateTranslation( CoordinatorLayout parent, View child, View dependency ) {
		float translationY = getDependencyOffset( parent, child );
		if ( translationY != lastTranslation ) {
			ViewCompat.animate( child ).cancel();
			// Animates only when the jump equals the dependency's full height, for example from 0
			// to -48 with a 48 px view. Any other difference is applied at once.
			if ( Math.abs( translationY - lastTranslation ) == dependency.getHeight() ) {
				ViewPropertyAnimatorCompat viewPropertyAnimator = ViewCompat.animate( child );
				viewPropertyAnimator.translationY( translationY );
				viewPropertyAnimator.setListener( null );
			} else {
				ViewCompat.setTranslationY( child, translationY );
			}
			// Recorded so that repeated calls with an unchanged offset do nothing. It starts at 0,
			// so the first change is measured from the resting position.
			lastTranslation = translationY;
		}
	}

}
