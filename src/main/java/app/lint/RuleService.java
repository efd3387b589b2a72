/*
 * Declares coroutine-style operations that load, apply, fix with and delete lint rules for a path.
 */
package app.lint;

import com.altatix.linter.LintRule;
import com.altatix.linter.rule.LoadedRules;

import java.nio.file.Path;

import kotlin.coroutines.Continuation;

public interface RuleService {
    /**
     * Each method returns either its result or the Kotlin suspension marker, in which case the
     * continuation receives the value later.
     */
    Object loadRules(Path path, Continuation<? super LoadedRules> continuation);

    Object applyRule(Path path, LintRule rule, Continuation<? super String> continuation);

    Object fixSource(Path path, String ruleId, String content, Continuation<? super String> continuation);

    Object deleteRule(Path path, String ruleId, Continuation<? super Boolean> continuation);
}
