/*
 * Wires the program's dependency graph with Koin: the repositories are registered as singletons,
 * and every screen, chart and login view model is registered as a factory. appModule runs
 * registerDefinitions, which splits the work into a singleton group and a factory group. Every
 * definition lambda forwards its Scope and ParametersHolder to a matching provide function, and
 * that function builds the object. Where a constructor needs collaborators, the provider asks the
 * scope for them by type. The chart view models are registered several times under string
 * qualifiers, as six numbered slots plus a mobile set and a backtest set. A caller therefore
 * selects a configuration by name, not by type.
 */
package app.chan.client

import chan.client.api.AppRepository
import chan.client.api.BacktestRepository
import chan.client.api.FavoriteRepository
import chan.client.api.SecurityRepository
import chan.client.api.UserRepository
import app.chan.client.chart.indicator.PrimaryChartViewModel
import app.chan.client.chart.indicator.SecondaryChartViewModel
import app.chan.client.chart.model.ChartMouseViewModel
import app.chan.client.chart.model.ChartSharedViewModel
import app.chan.client.chart.model.ChartViewModel
import app.chan.client.chart.model.CombinedChartViewModel
import app.chan.client.chart.model.IntervalNestingChartViewModel
import dzx.chan.client.chart.timeshare.ChartBinder
import app.chan.client.mobile.login.LoginViewModel
import quant.chan.client.screen.backtest.BacktestViewModel
import dzx.chan.client.screen.favorites.FavoriteListViewModel
import dzx.chan.client.screen.favorites.FavoriteViewModel
import dzx.chan.client.userinfo.LoginByPhoneViewModel
import dzx.chan.client.userinfo.MemberViewModel
import dzx.chan.client.userinfo.RegisterViewModel
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/** The Koin modules the desktop program starts with. */
fun desktopModules(): List<Module> = listOf(appModule)

/** Koin module with the app's repositories (singletons) and view models (factories). */
val appModule = module {
    // Running this block only records the definitions on the module. No repository or view model
    // is built until something asks Koin for that type.
    registerDefinitions()
}

/**
 * The two groups can be registered in either order. Dependencies are looked up through scope.get()
 * only when an instance is requested, not while definitions are being recorded.
 */
private fun Module.registerDefinitions() {
    registerSingletonDefinitions()
    registerSessionDefinitions()
}

/**
 * Inside each single lambda, this is the resolving Scope and it is the ParametersHolder. Each
 * repository is built once per Koin application, on its first request. Every later lookup of that
 * type, from any view model, then receives that same object.
 */
private fun Module.registerSingletonDefinitions() {
    single {
        provideAppRepository(this, it)
    }
    single {
        provideUserRepository(this, it)
    }
    single {
        provideSecurityRepository(this, it)
    }
    single {
        provideFavoriteRepository(this, it)
    }
    single {
        provideBacktestRepository(this, it)
    }
}

/**
 * Every lookup of a factory definition builds a fresh instance. Two screens requesting the same
 * name get separate objects with separate state, so anything that must be shared between them has
 * to be handed around by the caller.
 */
private fun Module.registerSessionDefinitions() {
    factory {
        provideLoginByPhoneViewModel(this, it)
    }
    factory {
        provideMemberViewModel(this, it)
    }
    factory {
        provideLoginViewModel(this, it)
    }
    factory {
        provideRegisterViewModel(this, it)
    }
    factory {
        provideCombinedChartViewModel(this, it)
    }
    factory {
        provideIntervalNestingChartViewModel(this, it)
    }
    factory {
        provideFavoriteViewModel(this, it)
    }
    factory {
        provideFavoriteListViewModel(this, it)
    }
    factory {
        provideChartBinder(this, it)
    }
    factory {
        provideBacktestViewModel(this, it)
    }
    // The chart view model types are registered only under qualifiers, so a request must pass
    // named() with the exact string below. An unqualified request, or a misspelled name, finds no
    // definition in this module. For example, a request for PrimaryChartViewModel with
    // named("primaryChartViewModel3") runs providePrimaryChartViewModel3 and yields a new object
    // with syncEnabled = false. A second identical request yields another, distinct object.
    factory(named("primaryChartViewModel")) {
        providePrimaryChartViewModel(this, it)
    }
    factory(named("primaryChartViewModel1")) {
        providePrimaryChartViewModel1(this, it)
    }
    factory(named("primaryChartViewModel2")) {
        providePrimaryChartViewModel2(this, it)
    }
    factory(named("primaryChartViewModel3")) {
        providePrimaryChartViewModel3(this, it)
    }
    factory(named("primaryChartViewModel4")) {
        providePrimaryChartViewModel4(this, it)
    }
    factory(named("primaryChartViewModel5")) {
        providePrimaryChartViewModel5(this, it)
    }
    factory(named("primaryChartViewModel6")) {
        providePrimaryChartViewModel6(this, it)
    }
    factory(named("secondaryChartViewModel")) {
        provideSecondaryChartViewModel(this, it)
    }
    factory(named("secondaryChartViewModel1")) {
        provideSecondaryChartViewModel1(this, it)
    }
    factory(named("secondaryChartViewModel2")) {
        provideSecondaryChartViewModel2(this, it)
    }
    factory(named("secondaryChartViewModel3")) {
        provideSecondaryChartViewModel3(this, it)
    }
    factory(named("secondaryChartViewModel4")) {
        provideSecondaryChartViewModel4(this, it)
    }
    factory(named("secondaryChartViewModel5")) {
        provideSecondaryChartViewModel5(this, it)
    }
    factory(named("secondaryChartViewModel6")) {
        provideSecondaryChartViewModel6(this, it)
    }
    // The shared-state view models exist only in the numbered, mobile and backtest sets; there is
    // no unqualified chartSharedViewModel name. All six slots build an identical no-argument
    // instance, so the number is only part of the lookup key.
    factory(named("chartSharedViewModel1")) {
        provideChartSharedViewModel1(this, it)
    }
    factory(named("chartSharedViewModel2")) {
        provideChartSharedViewModel2(this, it)
    }
    factory(named("chartSharedViewModel3")) {
        provideChartSharedViewModel3(this, it)
    }
    factory(named("chartSharedViewModel4")) {
        provideChartSharedViewModel4(this, it)
    }
    factory(named("chartSharedViewModel5")) {
        provideChartSharedViewModel5(this, it)
    }
    factory(named("chartSharedViewModel6")) {
        provideChartSharedViewModel6(this, it)
    }
    factory(named("chartMouseViewModel1")) {
        provideChartMouseViewModel1(this, it)
    }
    factory(named("chartMouseViewModel2")) {
        provideChartMouseViewModel2(this, it)
    }
    factory(named("chartMouseViewModel3")) {
        provideChartMouseViewModel3(this, it)
    }
    factory(named("chartMouseViewModel4")) {
        provideChartMouseViewModel4(this, it)
    }
    factory(named("chartMouseViewModel5")) {
        provideChartMouseViewModel5(this, it)
    }
    factory(named("chartMouseViewModel6")) {
        provideChartMouseViewModel6(this, it)
    }
    // These names are looked up with the type ChartViewModel, not a type named after "standard". A
    // request that pairs the name with any other type does not match.
    factory(named("standardChartViewModel1")) {
        provideStandardChartViewModel1(this, it)
    }
    factory(named("standardChartViewModel2")) {
        provideStandardChartViewModel2(this, it)
    }
    factory(named("standardChartViewModel3")) {
        provideStandardChartViewModel3(this, it)
    }
    factory(named("standardChartViewModel4")) {
        provideStandardChartViewModel4(this, it)
    }
    factory(named("standardChartViewModel5")) {
        provideStandardChartViewModel5(this, it)
    }
    factory(named("standardChartViewModel6")) {
        provideStandardChartViewModel6(this, it)
    }
    // The mobile set is the only one whose primary and secondary chart view models are built with
    // syncEnabled/persist = true.
    factory(named("mobilePrimaryChartViewModel")) {
        provideMobilePrimaryChartViewModel(this, it)
    }
    factory(named("mobileSecondaryChartViewModel")) {
        provideMobileSecondaryChartViewModel(this, it)
    }
    // Apart from their qualifiers, the mobile shared, mouse and standard definitions are built
    // exactly like the numbered ones. Only the primary and secondary entries in this set carry a
    // different flag.
    factory(named("mobileChartSharedViewModel")) {
        provideMobileChartSharedViewModel(this, it)
    }
    factory(named("mobileChartMouseViewModel")) {
        provideMobileChartMouseViewModel(this, it)
    }
    factory(named("mobileStandardChartViewModel")) {
        provideMobileStandardChartViewModel(this, it)
    }
    // The backtest set is configured like the numbered slots, with syncEnabled/persist = false, but is
    // registered under its own names.
    factory(named("backtestPrimaryChartViewModel")) {
        provideBacktestPrimaryChartViewModel(this, it)
    }
    factory(named("backtestSecondaryChartViewModel")) {
        provideBacktestSecondaryChartViewModel(this, it)
    }
    factory(named("backtestChartSharedViewModel")) {
        provideBacktestChartSharedViewModel(this, it)
    }
    factory(named("backtestChartMouseViewModel")) {
        provideBacktestChartMouseViewModel(this, it)
    }
    factory(named("backtestStandardChartViewModel")) {
        // This is the last definition in the factory group. Adding a new named chart configuration
        // means adding both a factory line here and a provider below.
        provideBacktestStandardChartViewModel(this, it)
    }
}

/**
 * None of the repository providers uses scope or parameters. The shared signature keeps every
 * definition lambda in the same one-call shape, so any values a caller passes with parametersOf
 * are ignored here.
 */
private fun provideAppRepository(scope: Scope, parameters: ParametersHolder): AppRepository {
    return AppRepository()
}

private fun provideUserRepository(scope: Scope, parameters: ParametersHolder): UserRepository {
    return UserRepository()
}

private fun provideSecurityRepository(scope: Scope, parameters: ParametersHolder): SecurityRepository {
    return SecurityRepository()
}

private fun provideFavoriteRepository(scope: Scope, parameters: ParametersHolder): FavoriteRepository {
    return FavoriteRepository()
}

private fun provideBacktestRepository(scope: Scope, parameters: ParametersHolder): BacktestRepository {
    return BacktestRepository()
}

/**
 * The positional scope.get() resolves by the type of the constructor's first parameter. If no
 * definition for that type is loaded, Koin throws when this factory runs, not when the module is
 * declared.
 */
private fun provideLoginByPhoneViewModel(scope: Scope, parameters: ParametersHolder): LoginByPhoneViewModel {
    return LoginByPhoneViewModel(scope.get())
}

private fun provideMemberViewModel(scope: Scope, parameters: ParametersHolder): MemberViewModel {
    return MemberViewModel(userRepository = scope.get())
}

/**
 * The api argument is resolved purely by its declared parameter type. The name api plays no part
 * in the lookup.
 */
private fun provideLoginViewModel(scope: Scope, parameters: ParametersHolder): LoginViewModel {
    return LoginViewModel(api = scope.get())
}

private fun provideRegisterViewModel(scope: Scope, parameters: ParametersHolder): RegisterViewModel {
    return RegisterViewModel(scope.get())
}

/**
 * Each of the two arguments is resolved separately by its own declared parameter type. Both
 * lookups go through the same scope that is building this view model.
 */
private fun provideCombinedChartViewModel(scope: Scope, parameters: ParametersHolder): CombinedChartViewModel {
    return CombinedChartViewModel(marketRepository = scope.get(), favoriteRepository = scope.get())
}

/**
 * This view model takes no dependencies, so resolving it never touches the repositories.
 */
private fun provideIntervalNestingChartViewModel(scope: Scope, parameters: ParametersHolder): IntervalNestingChartViewModel {
    return IntervalNestingChartViewModel()
}

/**
 * This one takes no dependencies either; each request simply gets a new empty instance.
 */
private fun provideFavoriteViewModel(scope: Scope, parameters: ParametersHolder): FavoriteViewModel {
    return FavoriteViewModel()
}

private fun provideFavoriteListViewModel(scope: Scope, parameters: ParametersHolder): FavoriteListViewModel {
    // Both collaborators are looked up by type on every request, while the new view model itself
    // is built fresh each time.
    return FavoriteListViewModel(repository = scope.get(), securityRepository = scope.get())
}

private fun provideChartBinder(scope: Scope, parameters: ParametersHolder): ChartBinder {
    // The apiRepository argument is resolved by its declared type each time a binder is built.
    return ChartBinder(apiRepository = scope.get())
}

private fun provideBacktestViewModel(scope: Scope, parameters: ParametersHolder): BacktestViewModel {
    // Both repositories are resolved by their declared types when this factory runs.
    return BacktestViewModel(apiRepository = scope.get(), backtestRepository = scope.get())
}

/**
 * Unlike the numbered providers, this one leaves syncEnabled/persist at the constructor's default.
 */
private fun providePrimaryChartViewModel(scope: Scope, parameters: ParametersHolder): PrimaryChartViewModel {
    return PrimaryChartViewModel()
}

/**
 * Providers 1 to 6 are currently identical. Changing the behaviour of a single slot means editing
 * only that slot's provider, and the other slots are left as they are.
 */
private fun providePrimaryChartViewModel1(scope: Scope, parameters: ParametersHolder): PrimaryChartViewModel {
    return PrimaryChartViewModel(syncEnabled = false)
}

private fun providePrimaryChartViewModel2(scope: Scope, parameters: ParametersHolder): PrimaryChartViewModel {
    return PrimaryChartViewModel(syncEnabled = false)
}

private fun providePrimaryChartViewModel3(scope: Scope, parameters: ParametersHolder): PrimaryChartViewModel {
    return PrimaryChartViewModel(syncEnabled = false)
}

private fun providePrimaryChartViewModel4(scope: Scope, parameters: ParametersHolder): PrimaryChartViewModel {
    return PrimaryChartViewModel(syncEnabled = false)
}

private fun providePrimaryChartViewModel5(scope: Scope, parameters: ParametersHolder): PrimaryChartViewModel {
    return PrimaryChartViewModel(syncEnabled = false)
}

private fun providePrimaryChartViewModel6(scope: Scope, parameters: ParametersHolder): PrimaryChartViewModel {
    return PrimaryChartViewModel(syncEnabled = false)
}

/**
 * Unlike the numbered providers, this one leaves syncEnabled/persist at the constructor's default.
 */
private fun provideSecondaryChartViewModel(scope: Scope, parameters: ParametersHolder): SecondaryChartViewModel {
    return SecondaryChartViewModel()
}

/**
 * The numbered secondary providers all pass persist = false, matching syncEnabled = false on the
 * primary providers of the same slots.
 */
private fun provideSecondaryChartViewModel1(scope: Scope, parameters: ParametersHolder): SecondaryChartViewModel {
    return SecondaryChartViewModel(persist = false)
}

private fun provideSecondaryChartViewModel2(scope: Scope, parameters: ParametersHolder): SecondaryChartViewModel {
    return SecondaryChartViewModel(persist = false)
}

private fun provideSecondaryChartViewModel3(scope: Scope, parameters: ParametersHolder): SecondaryChartViewModel {
    return SecondaryChartViewModel(persist = false)
}

private fun provideSecondaryChartViewModel4(scope: Scope, parameters: ParametersHolder): SecondaryChartViewModel {
    return SecondaryChartViewModel(persist = false)
}

private fun provideSecondaryChartViewModel5(scope: Scope, parameters: ParametersHolder): SecondaryChartViewModel {
    return SecondaryChartViewModel(persist = false)
}

private fun provideSecondaryChartViewModel6(scope: Scope, parameters: ParametersHolder): SecondaryChartViewModel {
    return SecondaryChartViewModel(persist = false)
}

/**
 * The shared-state view model has no constructor arguments, so every slot's instance starts out in
 * the same initial state.
 */
private fun provideChartSharedViewModel1(scope: Scope, parameters: ParametersHolder): ChartSharedViewModel {
    return ChartSharedViewModel()
}

private fun provideChartSharedViewModel2(scope: Scope, parameters: ParametersHolder): ChartSharedViewModel {
    return ChartSharedViewModel()
}

private fun provideChartSharedViewModel3(scope: Scope, parameters: ParametersHolder): ChartSharedViewModel {
    return ChartSharedViewModel()
}

private fun provideChartSharedViewModel4(scope: Scope, parameters: ParametersHolder): ChartSharedViewModel {
    return ChartSharedViewModel()
}

private fun provideChartSharedViewModel5(scope: Scope, parameters: ParametersHolder): ChartSharedViewModel {
    return ChartSharedViewModel()
}

private fun provideChartSharedViewModel6(scope: Scope, parameters: ParametersHolder): ChartSharedViewModel {
    return ChartSharedViewModel()
}

/**
 * The mouse view models are likewise built without arguments and differ only by the qualifier they
 * are fetched under.
 */
private fun provideChartMouseViewModel1(scope: Scope, parameters: ParametersHolder): ChartMouseViewModel {
    return ChartMouseViewModel()
}

private fun provideChartMouseViewModel2(scope: Scope, parameters: ParametersHolder): ChartMouseViewModel {
    return ChartMouseViewModel()
}

private fun provideChartMouseViewModel3(scope: Scope, parameters: ParametersHolder): ChartMouseViewModel {
    return ChartMouseViewModel()
}

private fun provideChartMouseViewModel4(scope: Scope, parameters: ParametersHolder): ChartMouseViewModel {
    return ChartMouseViewModel()
}

private fun provideChartMouseViewModel5(scope: Scope, parameters: ParametersHolder): ChartMouseViewModel {
    return ChartMouseViewModel()
}

private fun provideChartMouseViewModel6(scope: Scope, parameters: ParametersHolder): ChartMouseViewModel {
    return ChartMouseViewModel()
}

/**
 * Each standard chart view model looks up its apiRepository by type when it is built. Slots 1 to 6
 * differ only in the qualifier used to reach them.
 */
private fun provideStandardChartViewModel1(scope: Scope, parameters: ParametersHolder): ChartViewModel {
    return ChartViewModel(apiRepository = scope.get())
}

private fun provideStandardChartViewModel2(scope: Scope, parameters: ParametersHolder): ChartViewModel {
    return ChartViewModel(apiRepository = scope.get())
}

private fun provideStandardChartViewModel3(scope: Scope, parameters: ParametersHolder): ChartViewModel {
    return ChartViewModel(apiRepository = scope.get())
}

private fun provideStandardChartViewModel4(scope: Scope, parameters: ParametersHolder): ChartViewModel {
    return ChartViewModel(apiRepository = scope.get())
}

private fun provideStandardChartViewModel5(scope: Scope, parameters: ParametersHolder): ChartViewModel {
    return ChartViewModel(apiRepository = scope.get())
}

private fun provideStandardChartViewModel6(scope: Scope, parameters: ParametersHolder): ChartViewModel {
    return ChartViewModel(apiRepository = scope.get())
}

/**
 * The flag is passed explicitly as true here, rather than being left at the constructor's default
 * as in the unqualified primary provider.
 */
private fun provideMobilePrimaryChartViewModel(scope: Scope, parameters: ParametersHolder): PrimaryChartViewModel {
    return PrimaryChartViewModel(syncEnabled = true)
}

/**
 * This is the secondary counterpart of the mobile primary provider, with persist passed explicitly
 * as true.
 */
private fun provideMobileSecondaryChartViewModel(scope: Scope, parameters: ParametersHolder): SecondaryChartViewModel {
    return SecondaryChartViewModel(persist = true)
}

private fun provideMobileChartSharedViewModel(scope: Scope, parameters: ParametersHolder): ChartSharedViewModel {
    // Built the same way as the numbered shared view models.
    return ChartSharedViewModel()
}

private fun provideMobileChartMouseViewModel(scope: Scope, parameters: ParametersHolder): ChartMouseViewModel {
    // Built the same way as the numbered mouse view models.
    return ChartMouseViewModel()
}

private fun provideMobileStandardChartViewModel(scope: Scope, parameters: ParametersHolder): ChartViewModel {
    // Same construction as the numbered standard providers: apiRepository is resolved by type from
    // the scope.
    return ChartViewModel(apiRepository = scope.get())
}

/**
 * The backtest providers build the same objects as the numbered slots. Keeping them separate lets
 * the backtest screen be reconfigured without touching slots 1 to 6.
 */
private fun provideBacktestPrimaryChartViewModel(scope: Scope, parameters: ParametersHolder): PrimaryChartViewModel {
    return PrimaryChartViewModel(syncEnabled = false)
}

private fun provideBacktestSecondaryChartViewModel(scope: Scope, parameters: ParametersHolder): SecondaryChartViewModel {
    // Uses persist = false, so this backtest secondary matches a numbered secondary.
    return SecondaryChartViewModel(persist = false)
}

private fun provideBacktestChartSharedViewModel(scope: Scope, parameters: ParametersHolder): ChartSharedViewModel {
    // Built without arguments, like every other shared view model.
    return ChartSharedViewModel()
}

private fun provideBacktestChartMouseViewModel(scope: Scope, parameters: ParametersHolder): ChartMouseViewModel {
    // Built without arguments, like every other mouse view model.
    return ChartMouseViewModel()
}

private fun provideBacktestStandardChartViewModel(scope: Scope, parameters: ParametersHolder): ChartViewModel {
    // As in every other standard provider, apiRepository is resolved by type at the moment the
    // backtest chart requests this instance.
    return ChartViewModel(apiRepository = scope.get())
}
