package co.belvirex.app.modules.base

import androidx.fragment.app.Fragment

/**
 * Fragment holding a view binding while its view exists: subclasses set [_binding] in onCreateView.
 */
abstract class BaseFragmentBinding<VB : ViewBindingInterface> : Fragment() {

    protected var _binding: VB? = null

    protected val binding: VB
        get() = _binding ?: throw IllegalStateException("Binding used outside the view lifecycle of ${javaClass.simpleName}")

    val packageName: String
        get() = requireContext().packageName

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
